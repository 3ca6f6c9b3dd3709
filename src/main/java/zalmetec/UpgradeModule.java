/*
 * Opens a message channel named "upgrade" and answers it with a JSON start request describing this
 * app: its package name, a private files directory and its version code. setJSartModule supplies
 * the context and must come first. notifyStart then calls create, which starts a worker thread
 * whose looper receives the channel's callbacks. The start request is sent at once if the channel
 * is already ready, and again each time the peer sends "start". notifyStop quits the worker
 * thread, and notifyShowUpgrade sends a local broadcast with a fixed action.
 */
package zalmetec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class UpgradeModule implements JSartModuleComponent {
	private Context ctx;
	private HandlerThread workThread;
	private String TAG = "[setting][upgrade]UpgradeModule";
	private JSartMessager  messager = null;
	private String diruuid = "16208a1b-bfda-4cb3-869c-f74678784f59";
	/**
	 * getDir creates the directory in the app's private data if it is missing, and the fixed name
	 * keeps the path the same across runs.
	 */
	private String getPrivateFilesDir() {
		return ctx.getDir(diruuid, Context.MODE_PRIVATE).getAbsolutePath();
	}

	public String buildStartMsg() {
		// If the package lookup fails, the version stays 0 and the message is still built and
		// sent.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The version code is written as a JSON string, e.g. {"act":
		// "startUpgrade","app_packge":"...","filedir":"...","app_version":"42"}.
		StringBuffer sb = new StringBuffer();
		sb.append("{\"act\": \"startUpgrade\",");
		sb.append("\"app_packge\":\"");
		sb.append(ctx.getPackageName());
		sb.append("\",");
		sb.append("\"filedir\":\"");
		sb.append(getPrivateFilesDir());
		sb.append("\",");
		sb.append("\"app_version\":\"");
		sb.append(versionCode);
		sb.append("\"}");

		return sb.toString();
	}

	public boolean create() {
		Log.i(TAG, "create.....");
		// A second call while a channel exists throws, so notifyStart must not be repeated on the
		// same instance.
		if(messager != null) {
			throw new RuntimeException();
		}

		workThread = new HandlerThread("WorkThread");
		workThread.start();

		messager = JSartMessager.bind("upgrade", new JSartMessager.Callback() {
			@Override
			public void onMessage(String msg) {
				Log.i(TAG, "onMessage:"+msg);
				// Only the exact text "start" triggers a reply; any other message is only logged.
				if("start".equals(msg)) {
					String startMsg = buildStartMsg();
					Log.i(TAG, "startMsg="+startMsg);
					messager.post(startMsg);
				}
			}

			@Override
			public void onClosed() {
				Log.i(TAG, "close ..");
			}
		}, workThread.getLooper());

		if(messager.isReady()) {
            // send post start when message is ready!!!
			messager.post(buildStartMsg());
		}

		return true;
	}


	private JSartModule module = null;

	@Override
	public void setJSartModule(JSartModule jsartModule) {
		Log.i(TAG, "setJSartModule .......");
		module = jsartModule;
		if(module == null) {
			throw new RuntimeException("JSartModule is null");
		}

		ctx = module.getContext();
	}

	public void notifyStart(String uuid) {
		Log.d(TAG, "notifyStart ...uuid=" + uuid);
		create();
	}

	public void notifyStop() {
		Log.d(TAG, "notifyStop ...");
		// Guarded because notifyStop can come before notifyStart has created the thread.
		if(workThread != null) {
			workThread.quit();
		}
	}

	public void notifyShowUpgrade() {
		Log.i(TAG, "notifyShowUpgrade sendBroadcast notifyShowUpgrade");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		Intent intent = new Intent("com.melsadex.upgrade.restart.apk.ACTION");
		localBroadcastManager.sendBroadcast(intent);
	}
}
