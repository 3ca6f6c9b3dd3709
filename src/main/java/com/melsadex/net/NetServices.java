/*
 * Runs a background service that reports its lifecycle and connectivity to a RemoteEvent and
 * offers an app restart when an upgrade broadcast arrives. onCreate sends a start notice, then
 * wires the NetworkStateQue singleton so that each connectivity broadcast triggers queryState,
 * which passes reachability to notifyOnline. onDestroy unregisters both receivers, clears the
 * singleton so a later service rebuilds it, and sends a stop notice. The restart dialog schedules
 * the launch intent through AlarmManager and then kills the process.
 */
package com.melsadex.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import zalmetec.JSartModule;
import zalmetec.JSartService;

@SuppressLint("NewApi") public class NetServices extends JSartService{

	private static final String TAG="NetServices";
	RemoteEvent remoteEvent=null;
	Context ctx=null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override 
	public void onCreate(){
		super.onCreate();
		ctx = this;
		Log.i(TAG, "start net service 1234,this="+this);
		Log.i(TAG, "start net service 1234,application context="+this.getApplicationContext());
		
		// Built and given its module before notifyStart, so the start notice, tagged with a fresh
		// random UUID on each creation, comes before any online notice from queryState below.
		remoteEvent=new RemoteEvent();
		remoteEvent.setJSartModule(new JSartModule(this));
		
		if(remoteEvent!=null)
			remoteEvent.notifyStart(UUID.randomUUID().toString());
		
		// setListen must run before queryState, so the immediate first query already reaches
		// notifyOnline with the current state.
		NetworkStateQue
		.getInstance(this)
		.setListen(new NetworkStateQue.Listener() {				
				@Override
				public void onNetworkEnable(boolean isNetReach) {
					Log.i(TAG, "onNetworkEnable = " + isNetReach);
						if(remoteEvent!=null)
							remoteEvent.notifyOnline(isNetReach);
				}
		})
		.queryState(); 
		// Registered on the local broadcast bus only, so only in-process senders of this action
		// reach show.
		LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver,
				new IntentFilter("com.melsadex.upgrade.restart.apk.ACTION"));
	}
	
	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			show();
		}
	};
	
	@Override 
	public void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
		// the next service registers the connectivity receiver again
		unregisterReceiver(NetworkStateQue.me.netReceiver);
		// Clearing the singleton makes the next getInstance build a fresh one and register a new
		// receiver with its context.
		NetworkStateQue.me=null;
		if(remoteEvent!=null)
			remoteEvent.notifyStop();
		super.onDestroy();
	}
	
	private void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
	        //设置对话框标题
	        builder.setTitle("检测到升级，是否重启应用？？");
	        Log.i(TAG, "builder context = "+builder.getContext());
	        Log.i(TAG, "ctx = "+ ctx);
	        
	        //添加一个确定按钮
	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		Toast.makeText(ctx, "正在重启应用...... ", Toast.LENGTH_SHORT).show();
	        		
	            Intent intent = ctx.getPackageManager()
	             .getLaunchIntentForPackage(ctx.getPackageName());
	            PendingIntent restartIntent = PendingIntent.getActivity(
	            		ctx, 0, intent,
	              PendingIntent.FLAG_ONE_SHOT);
	            
	            AlarmManager mgr = (AlarmManager) ctx
	            .getSystemService(Context.ALARM_SERVICE);
	            
	            // The alarm fires 1200 ms after the tap, giving System.exit time to end this
	            // process before the launch intent starts the app again; FLAG_ONE_SHOT lets the
	            // pending intent be used once.
	            mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 1200,
	            	restartIntent);
	            
	            System.exit(0);
	        	}
	        });
	        //添加一个取消按钮
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		Toast.makeText(ctx, "......取消...... ", Toast.LENGTH_SHORT).show();
	        	}
	        });
	        //创建并显示对话框
	        builder.show();
	}
	
	/**
	 * Process-wide holder of the connectivity receiver and the listener; each connectivity change
	 * re-runs queryState, and only the last listener set is notified.
	 */
	static class NetworkStateQue
	{
		static final  String		TAG="NetworkObserver";
		
		private static NetworkStateQue me=null;
		
		IntentFilter				filter=null;
		Listener					listen=null;
		
		ConnectivityManager 		mConnectivityManager=null; 
		
		private BroadcastReceiver 	netReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "network change .....");
				queryState();
			}
		};
		 
		interface Listener {
			void onNetworkEnable(boolean isNetReach);
		}

		private NetworkStateQue(){}
		
		
		public static NetworkStateQue getInstance(Context ctx){
			synchronized (TAG) {
				if(NetworkStateQue.me==null){
					me=new NetworkStateQue();
					me.filter=new IntentFilter();
					me.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
					// Only the context passed on the first call registers the receiver, until
					// onDestroy unregisters it. Contexts passed to later calls are ignored.
					ctx.registerReceiver(me.netReceiver,me.filter);
					
					me.mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				}
				
				return me;
			}
		}
		
		public NetworkStateQue setListen(Listener l){
			listen=l;
			return this;
		}
		
		/** 查询当前网络状态并通知监听者 */
		public void queryState(){
			Log.d(TAG,"queryState listen=" +listen);
			NetworkInfo m = mConnectivityManager.getActiveNetworkInfo();
			if(m!=null&&m.isAvailable()){
				Log.i(TAG,"queryState network isAvailable");
				if(listen!=null)
					listen.onNetworkEnable(true);
			}else{
				Log.i(TAG,"queryState network is not ok!");
				if(listen!=null)
					listen.onNetworkEnable(false);
			}
		}
		
		/**
		 * Returns the active network's type name when it is available, whether or not isConnected
		 * holds, since that is only logged; null for a null context or no usable network.
		 */
		static String getType(Context context){
			if(context!=null){
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo m = mConnectivityManager.getActiveNetworkInfo();
				if (m != null&&m.isAvailable()){
					boolean connected = m.isConnected();
					Log.i(TAG, "connected state:" + connected);	
					return m.getTypeName();
				}
			}
			return null;
		}
		
		/**
		 * Walks interfaces and their addresses in enumeration order and returns the first
		 * non-loopback IPv4 address as text; IPv6 addresses are skipped, and null comes back when
		 * none is found or listing interfaces fails.
		 */
		static String getIP(Context context){
	        try{
	        	for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
	                NetworkInterface intf = en.nextElement();
	                for (Enumeration<InetAddress> x = intf.getInetAddresses();x.hasMoreElements();){
	                    InetAddress a = x.nextElement();
	                    if (!a.isLoopbackAddress() && (a instanceof Inet4Address)){
	                    	Log.i(TAG, "ip addr = "+a.getHostAddress());
	                        return a.getHostAddress();
	                     }
	                 } 
	              }
	          }catch (SocketException ex) {
	        	  ex.printStackTrace();
	          }
	          Log.i(TAG, "ip addr is null ");
	          return null;
		}
	}
}
