// Stand-in for the PRDownloader download library.
package com.downloader;

public interface OnStartOrResumeListener {
	void onStartOrResume();
}
