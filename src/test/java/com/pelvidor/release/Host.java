package com.pelvidor.release;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part: starts activities as Android does and runs the main looper. */
final class Host {
	private Host() {
	}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper a task at a time until done holds; false when it does not within the seconds. */
	static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return true;
	}

	/**
	 * Runs the download screen until it starts another activity (its intent is returned) or shows the
	 * retry button (null is returned), handing each step's progress texts to shown.
	 */
	static Intent runToEnd(MainActivity activity, Consumer<String> shown) throws InterruptedException {
		Intent[] started = new Intent[1];
		boolean ended = runUntil(() -> {
			shown.accept(activity.textViewProgressOne.getText() + " | " + activity.textViewProgressTwo.getText());
			started[0] = shadowOf(activity).getNextStartedActivity();
			return started[0] != null || activity.buttonTwo.getVisibility() == View.VISIBLE;
		}, 60);
		if (!ended)
			throw new AssertionError("neither the game nor the retry button within 60 s");
		return started[0];
	}
}
