/*
 * Checks the calls the game makes into jxApplication: its version number, the update check, and
 * installing a downloaded APK through a content URI.
 */
package com.pelvidor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JxApplicationTest {

	@Before
	public void startGame() {
		// Creating the game activity before each test sets the context that
		// Cocos2dxActivity.getContext returns.
		Robolectric.buildActivity(pelvidor.class).setup();
	}

	@Test
	public void answersGameWithVersionAndUpdateFolder() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof jxApplication);
		assertEquals(32, jxApplication.getVersion());
		// An offered version above the current 32 returns the download folder, and the same
		// version returns null.
		assertEquals(jxApplication.getDownloadFolder(), jxApplication.checkForUpdate(33));
		assertNull(jxApplication.checkForUpdate(32));
	}

	@Test
	public void installsUpdateThroughFileProvider() {
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/update.apk");
		assertTrue(jxApplication.startInstallUpdate(apk.getPath()));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The APK is passed as a content URI under the provider authority rather than a file path,
		// and the URI path keeps the file's place under external storage.
		assertEquals("content", intent.getData().getScheme());
		assertEquals("com.tepaylink.tamgioiphantranh.provider", intent.getData().getAuthority());
		assertTrue(intent.getData().getPath().endsWith("/Download/update.apk"));

		// A file outside external storage is refused with false.
		assertFalse(jxApplication.startInstallUpdate("/proc/update.apk"));
	}
}
