/*
 * Runs MainActivity's whole download flow in Robolectric against a local ContentServer that serves
 * a new temporary folder for each test. Each test writes the files and the server_links.txt list
 * it needs, launches the app through Host, and lets it run until the game starts or the retry
 * button shows. It then checks the saved files, the d_*.txt done markers and the progress views.
 * Each list line holds a URL, a target path, a file name, an archive flag and a version.
 */
package com.pelvidor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
	/**
	 * Served list lines point here, so this must name the port that ContentServer binds: the one
	 * in the serverUrlPart property, or 9092 when that is unset.
	 */
	static final String SERVER = "http://127.0.0.1:9092/";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File served;
	HttpServer server;
	MainActivity launched;

	@Before
	public void startServer() throws IOException {
		served = temp.newFolder();
		server = ContentServer.start(served);
	}

	@After
	public void stopServer() {
		// Stopping at once frees the port, because the next test's server binds the same one.
		server.stop(0);
	}

	void serve(String name, String content) throws IOException {
		Files.writeString(new File(served, name).toPath(), content);
	}

	void serveLinks(String... lines) throws IOException {
		serve("server_links.txt", SERVER + String.join("\n" + SERVER, lines) + "\n");
	}

	void serveZip(String name, String entry, String content) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, name)))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes());
		}
	}

	String read(String path) throws IOException {
		return Files.readString(new File(launched.dirPath, path).toPath());
	}

	/** Launches the app and runs it to its end; true when it opened the game. */
	boolean launchOpensGame() throws Exception {
		launched = (MainActivity) Host.launch().get();
		Intent started = Host.runToEnd(launched, shown -> {
		});
		// runToEnd gives null when the retry button showed, so only an intent for the pelvidor
		// class counts as opening the game.
		return started != null && started.getComponent().getClassName().equals(pelvidor.class.getName());
	}

	@Test
	public void firstLaunchDownloadsFileAndArchiveThenOpensGame() throws Exception {
		serve("readme.txt", "hello");
		serveZip("pack.zip", "effects/hit.txt", "inside");
		// The backslashes in the first target path are expected to act as folder separators,
		// giving data/readme.txt; the second item is an archive unpacked into sound.
		serveLinks("readme.txt,\\data\\readme.txt,readme.txt,False,1",
				"pack.zip,/sound,pack.zip,True,2");
		assertTrue(launchOpensGame());
		assertEquals("hello", read("data/readme.txt"));
		assertEquals("inside", read("sound/effects/hit.txt"));
		assertFalse(new File(launched.dirPath, "pack.zip").exists());
		assertEquals("DONE", read("d_1.txt"));
		assertEquals("DONE", read("d_2_v2.txt"));
		assertEquals(100, launched.progressBarOne.getProgress());
		assertEquals(100, launched.progressBarTwo.getProgress());
		assertEquals("100%", launched.textViewProgressTwo.getText().toString());
		assertEquals(View.INVISIBLE, launched.buttonTwo.getVisibility());
	}

	@Test
	public void skipsLinesWithWrongFieldsOrLeadingOutsideRoot() throws Exception {
		serve("a.txt", "a");
		serveLinks("a.txt,/data/a.txt,a.txt,False",
				"a.txt,/../a.txt,a.txt,False,1",
				"pack.zip,/sound,../pack.zip,True,1",
				"a.txt,/data/a.txt,a.txt,False,1");
		assertTrue(launchOpensGame());
		assertEquals("a", read("data/a.txt"));
		assertFalse(new File(launched.dirPath, "../a.txt").exists());
		assertFalse(new File(launched.dirPath, "d_2.txt").exists());
	}

	@Test
	public void relaunchSkipsDoneItemsAndDownloadsNewVersion() throws Exception {
		serve("readme.txt", "v2");
		serveZip("pack.zip", "hit.txt", "inside");
		serveLinks("readme.txt,/data/readme.txt,readme.txt,False,2",
				"pack.zip,/sound,pack.zip,True,1");
		assertTrue(launchOpensGame());

		// With the served files gone, the second launch can only reach the game if both items are
		// skipped as done.
		new File(served, "readme.txt").delete();
		new File(served, "pack.zip").delete();
		assertTrue(launchOpensGame());

		// Only readme's version rises, so it must be fetched again; the archive stays at version 1
		// and is no longer served, so it must be skipped.
		serve("readme.txt", "v3");
		serveLinks("readme.txt,/data/readme.txt,readme.txt,False,3",
				"pack.zip,/sound,pack.zip,True,1");
		assertTrue(launchOpensGame());
		assertEquals("v3", read("data/readme.txt"));
	}

	@Test
	public void damagedArchiveBeforeDoneItemShowsRetryThatFetchesListAgain() throws Exception {
		serve("pack.zip", "not a zip");
		serve("a.txt", "a");
		serveLinks("pack.zip,/sound,pack.zip,True,1",
				"a.txt,/data/a.txt,a.txt,False,1");
		String root = Utils.getRootDirPath(RuntimeEnvironment.getApplication());
		Files.writeString(new File(root, "d_2.txt").toPath(), "DONE");
		assertFalse(launchOpensGame());
		assertEquals(View.VISIBLE, launched.buttonTwo.getVisibility());

		// Retry must fetch the list again; the wait ends when any activity is started.
		serveZip("pack.zip", "hit.txt", "inside");
		launched.buttonTwo.performClick();
		Host.runUntil(() -> shadowOf(launched).getNextStartedActivity() != null);
		assertEquals("inside", read("sound/hit.txt"));
	}

	@Test
	public void failedDownloadGoesOnToNextItemsThenShowsRetry() throws Exception {
		serve("a.txt", "a");
		serveLinks("missing.txt,/data/missing.txt,missing.txt,False,1",
				"a.txt,/data/a.txt,a.txt,False,1");
		// missing.txt gets a 404, yet a.txt, listed after it, is still saved before retry shows.
		assertFalse(launchOpensGame());
		assertEquals(View.VISIBLE, launched.buttonTwo.getVisibility());
		assertEquals("a", read("data/a.txt"));
	}

	@Test
	public void failedListDownloadShowsRetry() throws Exception {
		// Nothing is served as the links list, so that request gets an error status.
		assertFalse(launchOpensGame());
		assertEquals(View.VISIBLE, launched.buttonTwo.getVisibility());
	}
}
