/*
 * Reflectively calls a static hookAssetManager(Context) with this service before the NetServices
 * setup runs, and ignores any failure to find or call it.
 */
package com.melsadex.vgate.manager;

import android.content.Context;

import com.melsadex.net.NetServices;

import java.lang.reflect.Method;

public class ServiceA extends NetServices {
	@Override
	public void onCreate() {
		try {
			Class clazz = Class.forName("com.melsadex.hook.utils.assets.AssetHook");
			Method method = clazz.getMethod("hookAssetManager", Context.class);
			method.invoke(null, this);
		} catch (Exception e) {
		}
		super.onCreate();
	}
}
