/*
 * Runs the download screen by hand against the stubs/sample folder, resolved from the working
 * directory, and prints the links URL, each change of the progress texts and the outcome.
 */
package com.pelvidor.release;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (mvn -q test -Dtest=Start): runs the app on stubs/sample and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		HttpServer server = ContentServer.start(new File("stubs/sample"));
		try {
			MainActivity activity = (MainActivity) Host.launch().get();
			System.out.println("Asking " + activity.serverUrl);
			String[] last = { "" };
			Intent game = Host.runToEnd(activity, shown -> {
				// runToEnd reports the texts on every looper step, so a line is printed only when
				// they differ from the last one printed.
				if (!shown.equals(last[0]))
					System.out.println(last[0] = shown);
			});
			if (game == null) {
				System.out.println("A download failed: the retry button shows.");
			} else {
				// runToEnd only records the intent; Host.start actually creates the game activity.
				System.out.println("Opened " + Host.start(game).get().getClass().getName());
			}
		} finally {
			server.stop(0);
		}
	}
}
