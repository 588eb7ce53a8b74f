/*
 * Acts as the Android host for tests: it starts activities from their intents through Robolectric
 * and drives the main looper by hand. A default uncaught-exception handler records whatever any
 * thread throws. launch clears that record, and runUntil fails as soon as one appears, so a crash
 * on a download thread fails the test rather than going unseen. runToEnd uses runUntil to wait for
 * one of the download screen's two possible ends.
 */
package com.pelvidor.release;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's part: starts activities as Android does and runs the main looper. */
final class Host {
	/** What an app thread threw and nothing caught: on a device, the app would stop. */
	private static volatile Throwable crash;

	static {
		// This replaces the default handler for every thread in the JVM, test threads included.
		Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> crash = thrown);
	}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// Clears a crash left by an earlier launch so that it cannot fail this one.
		crash = null;
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs the activity through create, start, resume and visible before returning.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper a task at a time, its clock going on, until done holds (60 s at most). */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!done.getAsBoolean()) {
			if (crash != null || System.currentTimeMillis() > end)
				throw new AssertionError(crash == null ? "timed out" : "the app crashed", crash);
			// When the looper is idle, real time passes so background threads can post, and the
			// fake clock moves 5 ms so delayed tasks come due. Otherwise tasks run one at a time,
			// so done is checked between them.
			if (looper.isIdle()) {
				Thread.sleep(5);
				ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			} else
				looper.runOneTask();
		}
	}

	/** Runs the download screen until it starts an activity (returned) or shows retry (null). */
	static Intent runToEnd(MainActivity activity, Consumer<String> shown) throws InterruptedException {
		Intent[] started = new Intent[1];
		runUntil(() -> {
			shown.accept(activity.textViewProgressOne.getText() + " | " + activity.textViewProgressTwo.getText());
			// getNextStartedActivity removes the intent it returns, so the intent is kept in
			// started[0]; a second call would give null.
			started[0] = shadowOf(activity).getNextStartedActivity();
			return started[0] != null || activity.buttonTwo.getVisibility() == View.VISIBLE;
		});
		return started[0];
	}
}
