/*
 * Callbacks that TopMonitor forwards when the app moves to the foreground or background.
 */
package com.melsadex.net;

interface TopMonitorInterface {
	 public void foreground();
	 public void backstage();
}
