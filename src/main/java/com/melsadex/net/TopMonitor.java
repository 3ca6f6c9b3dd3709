/*
 * Uses reflection to call the static isOnTop and setTopMonitor methods of BaseApplication.
 * registerMonitor installs a dynamic proxy that implements BaseApplication's nested interface and
 * forwards its foreground and backstage calls to the local TopMonitorInterface. isOnTop works only
 * after registerMonitor has succeeded.
 */
package com.melsadex.net;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class TopMonitor {
	Method isOnTopMethod=null;
	TopMonitorInterface callback=null;
	void registerMonitor(TopMonitorInterface t) throws Exception
	{
		// A null callback returns early and leaves isOnTopMethod null.
		if(t==null)
		{
			Log.i(RemoteEvent.TAG,"registerMonitor callback is null");
			return;	
		}
		
		callback=t;
		Class<?> BaseApplication=Class.forName("com.melsadex.base.app.BaseApplication");
		Class<?> TopMonitorInterface=Class.forName("com.melsadex.base.app.BaseApplication$TopMonitorInterface");
	 	isOnTopMethod=BaseApplication.getDeclaredMethod("isOnTop");
		Method setTopMonitorMethod=BaseApplication.getDeclaredMethod("setTopMonitor", TopMonitorInterface);
		MyHandler mHandler=new MyHandler();
		Object objectProxy=Proxy.newProxyInstance(RemoteEvent.class.getClassLoader(), new Class<?>[]{TopMonitorInterface}, mHandler);
		Log.i(RemoteEvent.TAG,"registerMonitor setTopMonitorMethod");
		setTopMonitorMethod.invoke(null, objectProxy);
	}
	boolean isOnTop()throws Exception
	{
		return (Boolean)isOnTopMethod.invoke(null);
	}
	class MyHandler implements InvocationHandler
	{
		/**
		 * Dispatches by method name only; any other method does nothing and returns null.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Log.i(RemoteEvent.TAG,"doing callback...method.getName()="+method.getName());
			if("foreground".equals(method.getName()))
				callback.foreground();
			else if("backstage".equals(method.getName()))
				callback.backstage();			
			return null;
		}
	}
}
