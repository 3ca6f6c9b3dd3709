/*
 * Stand-in for the container app's Application, which loads this plug-in: it counts the started
 * activities and tells the monitor when the app comes to the top or leaves it.
 */
package com.melsadex.base.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

	public interface TopMonitorInterface {
		void foreground();
		void backstage();
	}

	private static int started = 0;
	private static TopMonitorInterface monitor = null;

	public static boolean isOnTop() {
		return started > 0;
	}

	public static void setTopMonitor(TopMonitorInterface m) {
		monitor = m;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		started = 0;
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (started++ == 0 && monitor != null)
			monitor.foreground();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (--started == 0 && monitor != null)
			monitor.backstage();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle state) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle state) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
