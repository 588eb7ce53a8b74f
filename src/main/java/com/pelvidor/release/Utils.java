/*
 * Helpers used by the downloader: choosing the storage root, reading and writing per-item
 * done-markers, reading a text file, formatting byte counts and unpacking zip archives. The marker
 * helpers share one naming scheme, so the reader and writer for the same index and version always
 * touch the same file.
 */
package com.pelvidor.release;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Utils {
	private Utils() {
	}

	// get top root directory of App
	public static String getRootDirPath(Context context) {
		// Uses the app's folder on external storage when it is mounted, otherwise the internal
		// files directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getApplicationContext().getPackageName();
		} else {
			return context.getApplicationContext().getFilesDir().getAbsolutePath();
		}
	}

	public static boolean saveDownloadId(String dirPath, int index, String id) {
		try {
			String name = String.format("d_%d.txt", index);
			File file = new File(dirPath, name);
			FileWriter writer = new FileWriter(file);
			writer.write(id);
			writer.flush();
			writer.close();
			return true;
		} catch (Exception ex) {
			Log.d("Downloader", ex.getMessage());
		}
		return false;
	}

	/**
	 * Version "1" keeps the plain name d_N.txt; any other version adds a suffix, so index 3 with
	 * version "2" writes d_3_v2.txt, and a new version is therefore never seen as done.
	 */
	public static boolean saveDownloadId(String dirPath, int index, String version, String id) {
		try {
			String name = String.format("d_%d.txt", index);
			if (!version.equals("1"))
				name = String.format("d_%d_v%s.txt", index, version);
			File file = new File(dirPath, name);
			FileWriter writer = new FileWriter(file);
			writer.write(id);
			writer.flush();
			writer.close();
			return true;
		} catch (Exception ex) {
			Log.d("Downloader", ex.getMessage());
		}
		return false;
	}

	/**
	 * Returns "EMPTY" when there is no marker; otherwise the lines are joined with no separator,
	 * so a marker file containing "DONE" reads back as "DONE".
	 */
	public static String getDownloadId(String dirPath, int index) {
		String name = String.format("d_%d.txt", index);
		File file = new File(dirPath, name);
		if (file.exists()) {
			String s = "";
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while ((s = reader.readLine()) != null) {
					builder.append(s);
				}
				reader.close();
			} catch (Exception ex) {
				Log.d("Downloader", ex.getMessage());
			}
			return builder.toString();
		}
		return "EMPTY";
	}

	public static String getDownloadId(String dirPath, int index, String version) {
		String name = String.format("d_%d.txt", index);
		if (!version.equals("1"))
			name = String.format("d_%d_v%s.txt", index, version);
		File file = new File(dirPath, name);
		if (file.exists()) {
			String s = "";
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while ((s = reader.readLine()) != null) {
					builder.append(s);
				}
				reader.close();
			} catch (Exception ex) {
				Log.d("Downloader", ex.getMessage());
			}
			return builder.toString();
		}
		return "EMPTY";
	}

	/**
	 * Keeps each line's newline, unlike the marker readers, so callers can split on "\n"; returns
	 * "" when the file is missing.
	 */
	public static String getFileContent(String dirPath, String name) {
		File file = new File(dirPath, name);
		if (file.exists()) {
			String s = "";
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while ((s = reader.readLine()) != null) {
					builder.append(s + "\n");
				}
				reader.close();
			} catch (Exception ex) {
				Log.d("Downloader", ex.getMessage());
			}
			return builder.toString();
		}
		return "";
	}

	public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
		return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
	}

	private static String getBytesToMBString(long bytes) {
		// Divides by 1024², so 1572864 bytes shows as "1.50Mb".
		return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00));
	}

	/**
	 * Does nothing if the directory already exists and throws if it cannot be created, which
	 * aborts an unzip.
	 */
	private static void createDir(File dir) {
		if (dir.exists()) {
			return;
		}
		Log.v("ZIP E", "Creating dir " + dir.getName());
		if (!dir.mkdirs()) {
			throw new RuntimeException("Can not create dir " + dir);
		}
	}

	/**
	 * Each entry is resolved against the target directory; directory entries are created, and file
	 * entries get their parent folders first and are then copied in 8 KB chunks.
	 */
	public static void unzip(String zipFilePath, String unzipAtLocation) throws Exception {
		File location = new File(unzipAtLocation);
		createDir(location);
		try (ZipFile zip = new ZipFile(zipFilePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(location, entry.getName());
				if (entry.isDirectory()) {
					createDir(file);
					continue;
				}
				createDir(file.getParentFile());
				try (InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				}
			}
		}
	}
}
