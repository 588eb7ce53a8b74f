/*
 * Checks what MainActivity sets up at launch and the links request it builds. The first test
 * covers the orientation, a wake lock held until destroy, and which views show at start. The
 * second launches twice to check that the install id persists, then recomputes the request token
 * the same way ContentServer checks it.
 */
package com.pelvidor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensDownloadScreenInLandscapeHoldingWakeLock() throws Exception {
		// Host.launch goes through the package's launch intent, so the cast also checks that
		// MainActivity is the launcher activity.
		ActivityController<?> controller = Host.launch();
		MainActivity activity = (MainActivity) controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		for (View view : new View[] { activity.progressBarOne, activity.progressBarTwo,
				activity.textViewProgressOne, activity.textViewProgressTwo })
			assertEquals(View.VISIBLE, view.getVisibility());
		for (View button : new View[] { activity.buttonOne, activity.buttonCancelOne,
				activity.buttonCancelTwo })
			assertEquals(View.INVISIBLE, button.getVisibility());
		// Destroying the activity must release the lock taken at launch.
		controller.destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void asksForLinksWithSignedTokenAndSameInstallId() throws Exception {
		// Both launches must send the same udid, so it has to be stored rather than made anew each
		// time.
		Uri first = Uri.parse(((MainActivity) Host.launch().get()).serverUrl);
		String url = ((MainActivity) Host.launch().get()).serverUrl;
		assertTrue(url.startsWith(System.getProperty("serverUrlPart")));
		Uri request = Uri.parse(url);
		String udid = request.getQueryParameter("udid");
		String time = request.getQueryParameter("time");
		assertTrue(time.matches("\\d{14}"));
		assertEquals(udid, first.getQueryParameter("udid"));
		assertEquals(udid, RuntimeEnvironment.getApplication()
				.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null));

		// GAME_KEY must be set in the environment as base64; it is decoded to UTF-8 key text.
		String key = new String(Base64.getDecoder().decode(System.getenv("GAME_KEY")), StandardCharsets.UTF_8);
		// The token is the MD5 of udid, key and time joined in that order, written as 32
		// upper-case hex digits. %032X on a positive BigInteger keeps leading zeros, so a digest
		// starting 0x0A prints 0A, not A.
		byte[] digest = MessageDigest.getInstance("MD5").digest((udid + key + time).getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032X", new BigInteger(1, digest)), request.getQueryParameter("token"));
	}
}
