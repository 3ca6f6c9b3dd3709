/*
 * Tracks whether the device has a usable network and reports it to one listener, and also offers
 * static lookups of the active network's type name and the first non-loopback IPv4 address.
 * getInstance builds one shared instance that registers a connectivity-change receiver, and each
 * broadcast calls queryState. queryState asks the stored ConnectivityManager for the active
 * network and passes true or false to the listener. getInstance and release both lock on the TAG
 * string, so creation and teardown cannot interleave. queryState needs getInstance to have run
 * first, because it reads the manager that getInstance stores.
 */
package zalmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class NetworkStateQue {
	static  final String TAG = "NetworkObserver";

	private static NetworkStateQue me = null;

	public static NetworkStateQue getInstance(Context ctx){
		synchronized(TAG){
			// Only the first call registers the receiver and keeps a ConnectivityManager, until
			// release. Later calls return the same instance and ignore ctx.
			if(me == null) {
				me = new NetworkStateQue();
				me.filter = new IntentFilter();
				me.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				ctx.registerReceiver(me.netReceiver, me.filter);

				me.mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
		}
		return me;
	}

	/** Unregisters the receiver from ctx, the context that registered it, and drops the instance. */
	static void release(Context ctx) {
		synchronized(TAG){
			if(me != null) {
				ctx.unregisterReceiver(me.netReceiver);
				me = null;
			}
		}
	}

	IntentFilter filter = null;
	Listener listen = null;
	ConnectivityManager mConnectivityManager = null;

	private NetworkStateQue() { }

	/**
	 * Returns this so calls can be chained, e.g. getInstance(ctx).setListen(l).queryState(). A
	 * later call replaces the earlier listener, and passing null silences the callbacks.
	 */
	public NetworkStateQue setListen(Listener listener) {
		listen = listener;
		return this;
	}

	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "network change .....");
			queryState();
		}
	};

	/**
	 * Can be called directly to get the current state at once, without waiting for a broadcast;
	 * the listener is told the result either way.
	 */
	public void queryState() {
		Log.d(TAG, "queryState listen="+listen);
		NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null active network and a present but unavailable one are both reported as false.
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			Log.i(TAG, "queryState network isAvailable");
			if (listen != null) {
				listen.onNetworkEnable(true);
			}
		} else {
			Log.i(TAG, "queryState network is not ok!");
			if (listen != null) {
				listen.onNetworkEnable(false);
			}
		}
	}

	/**
	 * Builds its own ConnectivityManager from the given context, so it does not need getInstance.
	 * Returns null when context is null or no network is available, and otherwise returns the
	 * active network's type name.
	 */
	static String getType(Context context) {
		if(context == null) {
			return null;
		}

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
		if(activeNetInfo ==null || !activeNetInfo.isAvailable()) {
			return null;
		}
		// A network can be available yet not connected; that state is only logged and still yields
		// the type name.
		boolean connected = activeNetInfo.isConnected();
		Log.i(TAG, "connected state:"+connected);

		return activeNetInfo.getTypeName();
	}

	static String getIP(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						Log.i("NetworkObserver", "ip addr = " + inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		Log.i("NetworkObserver", "ip addr is null ");
		return null;
	}


	/** 网络状态监听接口 */
	interface Listener {
		/**
		 * 网络状态监听回调函数，无论是网络可用或者网络不可用都将触发该接口。
		 *
		 * @param isEnable - 网络是否正常，true表示网络可用，false表示网络不可用。
		 */
		void onNetworkEnable(boolean isEnable);
	}
}
