/*
 * Stand-in for the container app's handler of keys that arrive while the app is in the background:
 * it logs each key it is handed.
 */
package com.melsadex.join.homed.operator;

import android.util.Log;
import android.view.KeyEvent;

public class ApKeyEventHandler {
	private static final String TAG = "ApKeyEventHandler";
	private static final ApKeyEventHandler me = new ApKeyEventHandler();

	public static ApKeyEventHandler get() {
		return me;
	}

	public void onBackgroundKey(KeyEvent key) {
		Log.i(TAG, "key code=" + key.getKeyCode() + " action=" + key.getAction());
	}

	public void onBackgroundKey(int action, String name) {
		Log.i(TAG, "key name=" + name + " action=" + action);
	}
}
