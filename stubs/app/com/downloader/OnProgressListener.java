// Stand-in for the PRDownloader download library.
package com.downloader;

public interface OnProgressListener {
	void onProgress(Progress progress);
}
