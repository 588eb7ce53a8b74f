// Stand-in for the PRDownloader download library.
package com.downloader;

public interface OnDownloadListener {
	void onDownloadComplete();

	void onError(Error error);
}
