package com.pelvidor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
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
		server.stop(0);
	}

	void serve(String name, String content) throws IOException {
		Files.write(new File(served, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	void serveZip(String name, String entry, String content) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, name)))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Launches the app and runs it to its end; true when it opened the game. */
	boolean launchOpensGame() throws Exception {
		launched = (MainActivity) Host.launch().get();
		Intent started = Host.runToEnd(launched, shown -> {
		});
		return started != null && started.getComponent().getClassName().equals(pelvidor.class.getName());
	}

	File root() {
		return new File(launched.dirPath);
	}

	@Test
	public void firstLaunchDownloadsFileAndArchiveThenOpensGame() throws Exception {
		serve("readme.txt", "hello");
		serveZip("pack.zip", "effects/hit.txt", "inside");
		serve("server_links.txt", SERVER + "readme.txt,\\data\\readme.txt,readme.txt,False,1\n"
				+ SERVER + "pack.zip,/sound,pack.zip,True,2\n");
		assertTrue(launchOpensGame());
		assertEquals("hello", read(new File(root(), "data/readme.txt")));
		assertEquals("inside", read(new File(root(), "sound/effects/hit.txt")));
		assertFalse(new File(root(), "pack.zip").exists());
		assertEquals("DONE", read(new File(root(), "d_1.txt")));
		assertEquals("DONE", read(new File(root(), "d_2_v2.txt")));
		assertEquals(100, launched.progressBarOne.getProgress());
		assertEquals(100, launched.progressBarTwo.getProgress());
		assertEquals("100%", launched.textViewProgressTwo.getText().toString());
	}

	@Test
	public void skipsLinesWithWrongFieldsOrLeadingOutsideRoot() throws Exception {
		serve("a.txt", "a");
		serveZip("pack.zip", "b.txt", "b");
		serve("server_links.txt", SERVER + "a.txt,/data/a.txt,a.txt,False\n"
				+ SERVER + "a.txt,/../a.txt,a.txt,False,1\n"
				+ SERVER + "pack.zip,/sound,../pack.zip,True,1\n"
				+ SERVER + "a.txt,/data/a.txt,a.txt,False,1\n");
		assertTrue(launchOpensGame());
		assertEquals("a", read(new File(root(), "data/a.txt")));
		assertFalse(new File(root(), "../a.txt").exists());
		assertFalse(new File(root(), "../pack.zip").exists());
		assertFalse(new File(root(), "d_2.txt").exists());
	}

	@Test
	public void relaunchSkipsDoneItemsAndDownloadsNewVersion() throws Exception {
		serve("readme.txt", "v2");
		serveZip("pack.zip", "hit.txt", "inside");
		serve("server_links.txt", SERVER + "readme.txt,/data/readme.txt,readme.txt,False,2\n"
				+ SERVER + "pack.zip,/sound,pack.zip,True,1\n");
		assertTrue(launchOpensGame());

		new File(served, "readme.txt").delete();
		new File(served, "pack.zip").delete();
		assertTrue(launchOpensGame());

		serve("readme.txt", "v3");
		serve("server_links.txt", SERVER + "readme.txt,/data/readme.txt,readme.txt,False,3\n"
				+ SERVER + "pack.zip,/sound,pack.zip,True,1\n");
		assertTrue(launchOpensGame());
		assertEquals("v3", read(new File(root(), "data/readme.txt")));
	}
}
