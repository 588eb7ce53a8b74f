/*
 * Fetches a per-install list of game files from a signed server URL, downloads each one that is
 * not yet marked done, unpacks the archives and then opens the game screen. onCreate builds the
 * URL from a native key, the install ID and the current time, then starts downloadLinks in the
 * background. downloadLinks parses the list into _links, and downloadFiles walks that list one
 * index at a time, each step starting the next one. errorFiles is shared across the whole pass: it
 * decides between entering the game and showing buttonTwo as a retry, and the retry resets it to
 * zero before starting over.
 */
package com.pelvidor.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.tepaylink.tamgioiphantranh.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class MainActivity extends Activity {
	/**
	 * Cached copy of the install ID so the preferences are read at most once per process.
	 */
	private static String uniqueID = null;
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String _serverUrlPart = System.getProperty("serverUrlPart",
			"http://203.0.113.10:9092/dl/token?token=");

	Button buttonOne;
	Button buttonTwo;

	Button buttonCancelOne;
	Button buttonCancelTwo;
	TextView textViewProgressOne;

	TextView textViewProgressTwo;
	ProgressBar progressBarOne;
	ProgressBar progressBarTwo;

	int downloadIdOne;

	int downloadIdTwo;
	String dirPath = "";
	String LOG_TAG = "Downloader";
	int errorFiles = 0;
	/**
	 * Rebuilt on every list download; downloadFiles reads it by index, so it must not change while
	 * a pass is running.
	 */
	ArrayList<LinkItem> _links = new ArrayList<LinkItem>();
	String serverUrl = "";
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * One row of the server list: the source link, a relative target path, the archive file name,
	 * whether it is a zip, and a version string used to name its done-marker.
	 */
	class LinkItem {
		String link;
		String path;
		String fileName;
		boolean isZip;
		String version;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock keeps the CPU running during long downloads; it is held from here
		// until onDestroy releases it.
		this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jxwakelog");
		this.mWakeLock.acquire();

		setContentView(R.layout.activity_main);
		init();
		String serverKey = new String(Base64.decode(getKey(), Base64.DEFAULT));
		// An empty URL stops setup before any folder or download work begins.
		serverUrl = getServerUrl(serverKey, getInstallID(this), getTimeString());
		if (serverUrl.isEmpty())
			return;
		dirPath = Utils.getRootDirPath(getApplicationContext());
		createFolders();
		// The downloader database is enabled so interrupted downloads can be resumed.
		PRDownloaderConfig config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build();
		PRDownloader.initialize(MainActivity.this, config);
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... files) {
				downloadLinks();
				return null;
			}
		}.execute("");
	}

	@Override
	public void onDestroy() {
		this.mWakeLock.release();
		super.onDestroy();
	}

	private void init() {
		buttonOne = findViewById(R.id.buttonOne);
		buttonTwo = findViewById(R.id.buttonTwo);

		buttonCancelOne = findViewById(R.id.buttonCancelOne);
		buttonCancelTwo = findViewById(R.id.buttonCancelTwo);
		textViewProgressOne = findViewById(R.id.textViewProgressOne);
		textViewProgressTwo = findViewById(R.id.textViewProgressTwo);
		progressBarOne = findViewById(R.id.progressBarOne);
		progressBarTwo = findViewById(R.id.progressBarTwo);
		buttonOne.setVisibility(View.INVISIBLE);
		buttonCancelOne.setVisibility(View.INVISIBLE);
		buttonTwo.setVisibility(View.INVISIBLE);
		buttonCancelTwo.setVisibility(View.INVISIBLE);
		onClickListenerTwo();
	}

	/**
	 * Downloads the list to server_links.txt in dirPath, then turns each line that has exactly
	 * five comma-separated fields into a LinkItem; lines with any other field count are dropped.
	 */
	private void downloadLinks() {
		_links = new ArrayList<LinkItem>();
		PRDownloader.download(serverUrl, dirPath, "server_links.txt").build()
				.start(new OnDownloadListener() {
					@Override
					public void onDownloadComplete() {
						String content = Utils.getFileContent(dirPath, "server_links.txt");
						if (content != "") {
							String[] lines = content.split("\n");
							if (lines != null && lines.length > 0) {
								for (int i = 0; i < lines.length; i++) {
									String[] items = lines[i].split(",");
									if (items != null && items.length == 5) {
										LinkItem item = new LinkItem();
										item.link = items[0];
										// Backslashes become slashes so Windows-style paths
										// resolve as subfolders of dirPath.
										item.path = items[1].replace('\\', '/');
										item.fileName = items[2];
										item.isZip = items[3].equals("True");
										item.version = items[4];
										// Rows whose path, or whose archive name for zip rows,
										// would land outside dirPath are skipped.
										if (!isInsideDir(item.path)
												|| (item.isZip && !isInsideDir(item.fileName)))
											continue;
										_links.add(item);
									}
								}
								if (_links != null && _links.size() > 0) {
									downloadFiles(_links, 0);
								}
							}
						}
					}

					@Override
					public void onError(Error error) {
						buttonTwo.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Compares canonical paths, so "data/a.png" passes while "../a.png" resolves above the base
	 * and fails; an I/O error while resolving also counts as outside.
	 */
	private boolean isInsideDir(String name) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath, name).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void createFolders() {

		File file = new File(dirPath + "/data");
		if (!file.exists()) {
			file.mkdir();
		}
		file = new File(dirPath + "/sound");
		if (!file.exists()) {
			file.mkdir();
		}
		file = new File(dirPath + "/music");
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Handles the item at index on a background task and chains to index + 1 once it finishes or
	 * fails, so only one file downloads at a time. The return value is always 1.
	 */
	int downloadFiles(final ArrayList<LinkItem> urls, final int index) {
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... files) {
				final LinkItem linkItem = _links.get(index);
				// A marker holding "DONE" for this index and version means the item was finished
				// on an earlier run, so it is skipped.
				if (!Utils.getDownloadId(dirPath, (index + 1), linkItem.version).equals("DONE")) {
					String link = linkItem.link;
					// A zip is saved under its archive name and unpacked afterwards; any other
					// file is saved straight to its target path.
					final String fileName = linkItem.isZip ? linkItem.fileName
							: linkItem.path;
					PRDownloader.download(link, dirPath, fileName)
							.build()
							.setOnStartOrResumeListener(new OnStartOrResumeListener() {
								@Override
								public void onStartOrResume() {

								}
							})
							.setOnProgressListener(new OnProgressListener() {
								@Override
								public void onProgress(Progress progress) {

									long progressPercent = progress.currentBytes * 100
											/ progress.totalBytes;
									progressBarOne.setProgress((int) progressPercent);
									textViewProgressOne.setText(Utils.getProgressDisplayLine(
											progress.currentBytes, progress.totalBytes));
									// Overall percent with integer division: with 4 items at index
									// 2 and the current file at 50%, 2*100/4 + 50/4 = 50 + 12 =
									// 62.
									long progressTotal = (index * 100 / _links.size())
											+ (progressPercent / _links.size());
									progressBarTwo.setProgress((int) progressTotal);
									textViewProgressTwo.setText(String.valueOf((int) progressTotal)
											+ "%");
								}
							})
							.start(new OnDownloadListener() {
								@Override
								public void onDownloadComplete() {
									textViewProgressOne
											.setText("Đang xử lý gói tin,vui lòng chờ!!"); // Unzipping
									new AsyncTask<String, Void, Void>() {
										@Override
										protected Void doInBackground(String... files) {
											// The marker is written only after a successful unzip,
											// so an archive that fails to unpack is fetched again
											// on the next run.
											try {
												if (linkItem.isZip) {
													// files[0] is the downloaded archive and files[1] is
													// dirPath joined directly to the item path.
													Utils.unzip(files[0], files[1]);
													Utils.saveDownloadId(dirPath, index + 1,
															linkItem.version, "DONE");
													File file = new File(files[0]);
													if (file.exists())
														file.delete();
												} else {
													Utils.saveDownloadId(dirPath, index + 1,
															linkItem.version, "DONE");
												}
											} catch (Exception ex) {
												errorFiles++;
											}
											return null;
										}

										@Override
										protected void onPostExecute(Void result) {

											// onPostExecute runs on the UI thread, so enterGame
											// and the button change can be called directly here.
											if (index + 1 < _links.size()) {
												downloadFiles(urls, index + 1);
											} else {
												if (errorFiles == 0)
													enterGame();
												else {
													buttonTwo.setVisibility(View.VISIBLE);
												}
											}
										}
									}.execute(dirPath + "/" + fileName, dirPath
											+ linkItem.path);
								}

								@Override
								public void onError(Error error) {
									// A failed download is counted but does not stop the chain;
									// the remaining items are still tried.
									errorFiles++;
									if (index + 1 < _links.size())
										downloadFiles(urls, index + 1);
									else
										buttonTwo.setVisibility(View.VISIBLE);
								}
							});
				} else {
					if (index + 1 < _links.size()) {
						downloadFiles(urls, index + 1);
					} else {
						// This branch runs on the background thread, so UI work is posted with
						// runOnUiThread.
						if (errorFiles == 0)
							runOnUiThread(() -> enterGame());
						else {
							runOnUiThread(() -> buttonTwo.setVisibility(Button.VISIBLE));
						}
					}
				}
				return null;
			}
		}.execute("");
		return 1;
	}

	private void enterGame() {
		Intent intent = new Intent(this, pelvidor.class);
		startActivity(intent);
	}

	public native String getKey();

	public void onClickListenerTwo() {
		buttonTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the failure count so a fully successful retry can reach enterGame.
				errorFiles = 0;
				downloadLinks();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	static {
		System.loadLibrary("cocos2dcpp");
	}

	/**
	 * Token is the upper-case MD5 hex of udid + key + time; the server URL carries the token
	 * together with the raw udid and time.
	 */
	private String getServerUrl(String serverKey, String udid, String time) {
		String token = MD5(udid + serverKey + time).toUpperCase();
		return _serverUrlPart + token + "&udid=" + udid + "&time=" + time;
	}

	private static String getTimeString() {
		// Produces a 14-digit local timestamp, from year down to seconds, with no separators.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return timeFormat.format(new Date());
	}

	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits, and the first is then dropped to keep two:
				// byte 0x0A gives "10a", which becomes "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Returns the cached ID, else the stored one, else a new random UUID that is saved with
	 * commit, so it stays the same across launches.
	 */
	public synchronized static String getInstallID(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

}
