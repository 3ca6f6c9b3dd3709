/*
 * Stand-in for the container app's asset hook, which ServiceA calls first: it logs the context.
 */
package com.melsadex.hook.utils.assets;

import android.content.Context;
import android.util.Log;

public class AssetHook {
	public static void hookAssetManager(Context context) {
		Log.i("AssetHook", "hookAssetManager " + context);
	}
}
