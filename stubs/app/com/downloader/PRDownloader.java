// Stand-in for the PRDownloader download library (not served by any registry here):
// a small working replacement with only the members that MainActivity calls.
package com.downloader;

import android.content.Context;
import android.os.Handler;

public final class PRDownloader {
	static Handler mainHandler;

	private PRDownloader() {
	}

	/**
	 * config is ignored here, whereas PRDownloader applies its timeouts and database setting.
	 */
	public static void initialize(Context context, PRDownloaderConfig config) {
		mainHandler = new Handler(context.getMainLooper());
	}

	public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
		return new DownloadRequestBuilder(new DownloadRequest(url, dirPath, fileName));
	}
}
