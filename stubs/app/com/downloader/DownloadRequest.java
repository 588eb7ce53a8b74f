// Stand-in for the PRDownloader download library: downloads over HTTP on a background thread
// into new File(dirPath, fileName) and calls its listeners on the main thread.
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
	private static final AtomicInteger lastId = new AtomicInteger();
	private final String url;
	private final String dirPath;
	private final String fileName;
	private OnStartOrResumeListener onStartOrResumeListener;
	private OnProgressListener onProgressListener;

	DownloadRequest(String url, String dirPath, String fileName) {
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
		onStartOrResumeListener = listener;
		return this;
	}

	public DownloadRequest setOnProgressListener(OnProgressListener listener) {
		onProgressListener = listener;
		return this;
	}

	public int start(final OnDownloadListener listener) {
		new Thread(() -> {
			if (onStartOrResumeListener != null)
				post(onStartOrResumeListener::onStartOrResume);
			try {
				download();
				post(listener::onDownloadComplete);
			} catch (IOException e) {
				post(() -> listener.onError(new Error()));
			}
		}).start();
		// Ids simply count up here, whereas PRDownloader derives them from the URL, folder and
		// file name.
		return lastId.incrementAndGet();
	}

	private void download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() >= 400)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			long totalBytes = connection.getContentLengthLong();
			File file = new File(dirPath, fileName);
			file.getParentFile().mkdirs();
			// This stub writes straight into the final file, whereas PRDownloader writes a
			// temporary file and renames it when done.
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long currentBytes = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					currentBytes += read;
					if (onProgressListener != null) {
						final Progress progress = new Progress(currentBytes, totalBytes);
						post(() -> onProgressListener.onProgress(progress));
					}
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void post(Runnable runnable) {
		PRDownloader.mainHandler.post(runnable);
	}
}
