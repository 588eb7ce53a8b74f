// Stand-in for the PRDownloader download library: a failed download (HTTP error status or I/O failure).
package com.downloader;

/**
 * Empty here, whereas PRDownloader's Error tells server errors from connection errors.
 */
public class Error {
}
