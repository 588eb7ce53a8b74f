// Stand-in for the cocos2d-x game engine's activity (the engine is not rebuilt here):
// an Activity whose static getContext() returns the running instance.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	/**
	 * This stub only records the context, whereas the engine's onCreate also builds its GL surface
	 * view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
