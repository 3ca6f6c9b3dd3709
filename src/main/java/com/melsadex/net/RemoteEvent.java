/*
 * Receives JSON commands in UDP datagrams and turns them into injected key events, local key
 * broadcasts, toasts or replies on the messager channel. A UdpReceiveThread reads each datagram
 * and hands it to handleUDPRemoteEvent, which dispatches on the "type" field. Key events are
 * checked against the last key for duplicates, then injected with Instrumentation while the UI is
 * in the foreground, or passed to KeyProxy when it is not. Outgoing replies go through
 * sendMessage, which queues them in pendings until the "start" handshake flushes them.
 * setJSartModule must run before notifyStart so that context and localBroadcastManager exist;
 * notifyOnline opens and closes the socket, and notifyStop tears everything down.
 */
package com.melsadex.net;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Vector;

import zalmetec.JSartMessager;
import zalmetec.JSartModule;
import zalmetec.JSartModuleComponent;
import zalmetec.JSartService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteEvent implements JSartModuleComponent {
	
	public static String TAG="RemoteEvent2...";	
	private Context context;
	private Handler handler;
	/**
	 * Static, so the duplicate check is shared by all instances and survives release and create.
	 */
	private static KeyMessageStore lastKey=null;
	private JSartMessager messager=null;
	private Instrumentation instrumentation = new Instrumentation();	
	private JSartModule module;
	private DatagramSocket socket=null;
	/**
	 * Generation counter that most incoming events increment; a Repeater keeps reposting only
	 * while this equals the value it was built with, so any increment ends it. It is volatile
	 * because the UDP thread writes it and the work thread reads it.
	 */
	private volatile int repeatVersion=0;
	private Thread udpThread=null;
	/**
	 * Checked once per datagram; clearing it does not unblock a pending receive, which is why
	 * unregistering also closes the socket.
	 */
	private boolean runUdpThread=false;
	private String uuid=null;
	/**
	 * One packet and one 1024-byte buffer are reused for every receive, so a longer datagram is
	 * cut to the buffer size.
	 */
	private DatagramPacket packet=null;
	private HandlerThread workThread;
	/**
	 * Key code to key name, filled by "config" messages; a code found here is broadcast locally
	 * instead of injected.
	 */
	private SparseArray<String> 	relaySparseArray = new SparseArray<String>();
	private boolean isUiForground=false;
	private boolean isNetworkOk=false;
	LocalBroadcastManager localBroadcastManager=null;
	/**
	 * Whether the last injection succeeded, so that injectFailed and injectResumed are each sent
	 * once per change rather than once per key.
	 */
	private volatile boolean injectKeyeventOk=true ;
	TopMonitor monitor=null;
	/**
	 * Forwards TopMonitor callbacks into isUiForground, which decides between injection and
	 * KeyProxy.
	 */
	TopMonitorInterface mTopCallback=new TopMonitorInterface(){
			@Override
			public void foreground()
			{
				Log.i(TAG, "on top ...");
				notifyOnForground(true);
			}
			@Override
			public void backstage()
			{
				Log.i(TAG, "on bkg ...");
				notifyOnForground(false);	
			}
	};
	/**
	 * Snapshot of one received key, kept in lastKey to drop repeated datagrams.
	 */
	class KeyMessageStore
	{
		int code;
		int action;
		long tick;
		String mac;
		long sn;
		public KeyMessageStore(int code, int action, long tick,String mac,long sn)
		{
			this.code=code;
			this.action=action;
			this.tick=tick;
			this.mac=mac;
			this.sn=sn;
		}
		/**
		 * A key is rejected only when code, action and mac equal the previous key's and neither
		 * tick nor sn is larger. Example: previous code 19, action 0, tick 100, sn 5, same mac; a
		 * copy with tick 100 and sn 5 is dropped, while one with tick 101 passes.
		 */
		public boolean isNewestKey(KeyMessageStore oldKey)
		{
			if(null==oldKey)
			{
				return true;
			}
			if(!(oldKey instanceof KeyMessageStore)
					|| (code==oldKey.code && action==oldKey.action && tick<=oldKey.tick && sn <=oldKey.sn && mac.equals(oldKey.mac)))
			{
				Log.i(TAG,this.toString());
				Log.i(TAG,oldKey.toString());
				return false;
			} 
			return true;
		}
		public String toString(){
			String ret="code="+code;
			ret +="action="+action;
			ret +="tick="+tick;
			ret +="mac="+mac;
			ret +="sn="+sn;
			ret ="key={"+ret;
			return ret;
		}
	}
	
	class UdpReceiveThread extends Thread{
		/**
		 * Any exception closes the socket and ends the thread, including the one thrown when
		 * unregistering closes the socket; after that a new thread is needed. Parse errors are
		 * caught inside handleUDPRemoteEvent and do not end the loop.
		 */
		public void run(){
             while(runUdpThread){
            	 Log.i(TAG, "read from udp....");
            	 try{
            		 String msg=readUdpData();
            		 handleUDPRemoteEvent(msg);            		
            	 }catch(Exception ex){
            		 ex.printStackTrace();
            		 if(socket!=null){
            			 socket.close();
            		 }
            		 socket=null;
            		 break;
            	 }         	     	 
             }
		}
	}
	public void postAppState(boolean isForground)
	{
		Log.i(TAG,"postAppState: "+isForground);
		if(null!=messager)
		{
			if(isForground)
			{
				Log.d(TAG, "post message={\"act\":\"foreground\"}");
				messager.post("{\"act\":\"foreground\",\"from\":\"setting\"}");
			}
			else
			{
				Log.d(TAG, "post message={\"act\":\"backstage\"}");
				messager.post("{\"act\":\"backstage\",\"from\":\"setting\"}");
			}
		}			
	}
	/**
	 * The receive packet is made once here and reused by readUdpData.
	 */
	public RemoteEvent() {
		super();
		Log.i(TAG, "RemoteEvent()");
		byte[]buf=new byte[1024];
		packet=new DatagramPacket(buf,buf.length);
	}
	/**
	 * A failure to register the TopMonitor is only logged, and the later isOnTop query then throws
	 * and leaves isUiForground unchanged. The messager callback runs on the work thread's looper,
	 * the same one the handler uses for toasts and delayed keys.
	 */
	public boolean create(){
		try
		{
			monitor=new TopMonitor();
			monitor.registerMonitor(mTopCallback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Guards against a second create without a release in between.
		if( messager != null )
			throw new RuntimeException();
		workThread = new HandlerThread("WorkThread");
		workThread.start();
		handler=new Handler(workThread.getLooper());	
		messager=JSartMessager.bind("remoteEvent",new JSartMessager.Callback(){
				@Override
				public void onMessage(String message) {
					Log.d(TAG, "lua message="+message);
					if("start".equals(message)){
						Log.i(TAG, "It's work!");
						pushPendingMessage();
					}else if("remote_disconnect".equals(message)){
						// Ends any running Repeater by moving the generation on.
						repeatVersion++;
						Log.i(TAG, "remote_disconnect");
					}
				}

				@Override
				public void onClosed() {
					Log.i(TAG, "close ..");					
				}
			},workThread.getLooper());			
		// When the channel is already ready, this side sends "start" and flushes the queue itself
		// instead of waiting for the callback.
		if(messager.isReady()){
			Log.i(TAG, "It's work! java frist");			
			messager.post("start");
			pushPendingMessage();
		}
		try		
		{
			boolean isTop=monitor.isOnTop();
			Log.i(TAG,"isOnTop ="+isTop);
			notifyOnForground(isTop);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}

	 /**
	  * Queue for outgoing messages sent before the handshake; set to null by the first flush,
	  * after which sendMessage posts directly. Both methods lock this so no message is lost
	  * between an add and the flush.
	  */
	 Vector<String> pendings=new Vector<String>();
	private synchronized void pushPendingMessage(){
		 for (String m : pendings) {
			messager.post(m);
		}
		 pendings=null;
	}
	
	/**
	 * Resets isNetworkOk so that the next notifyOnline(true) opens the UDP receiver again.
	 */
	public void release(){
		if(null!=messager)
		{
			messager.close();
		}
		if(null!=monitor)
		{
			monitor=null;
		}
		messager=null;
		workThread.quit();
		workThread=null;		
		unregisterRemoteEventReceiver();
		isNetworkOk=false;
	}
	/**
	 * The socket is created unbound because setReuseAddress must be set before bind, which lets
	 * the port be bound again right after an earlier socket closed. A failure is logged and no
	 * thread is started.
	 */
	private void registerRemoteEventReceiver(){
		try{
			if(instrumentation==null){
				instrumentation = new Instrumentation();
			}
			runUdpThread=true;
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);  
			socket.bind(new InetSocketAddress(31753));
			udpThread = new UdpReceiveThread();
			udpThread.start();
		}catch(Exception e){
			Log.e(TAG, "registerRemoteEventReceiver exception="+e.getMessage());
		}		
	}
	/**
	 * Closing the socket is what makes a blocked receive throw and end the loop; interrupting the
	 * thread alone does not wake a DatagramSocket receive.
	 */
	private void unregisterRemoteEventReceiver(){
		try{
			runUdpThread=false;	
			if(socket!=null)
				socket.close();
			socket=null;
			if(udpThread!=null){
				udpThread.interrupt();
			}
		}catch(Exception e){
			Log.e(TAG, "unregisterRemoteEventReceiver exception="+e.getMessage());
		}		
	}
	/**
	 * Blocks until a datagram arrives and decodes its bytes with the default charset; a null
	 * socket or packet throws, which ends the receive loop.
	 */
	private String readUdpData()throws Exception{
		if(socket!=null &&packet!=null){
			socket.receive(packet);
			byte[]data=packet.getData();
			int offset=packet.getOffset();
			int len=packet.getLength();
			String json=new String(data, offset, len);
			return json;
		}else{
			throw new RuntimeException();
		}	
	}
	/**
	 * A message that carries a uuid is handled only when it matches this instance's uuid; unknown
	 * types are ignored, and any parse error is logged and increments repeatVersion.
	 */
	private void handleUDPRemoteEvent(String msg)
	{
		Log.d(TAG,"udp from ap msg:"+msg);
		if(msg==null){
			repeatVersion++;
			return ;
		}
		try{
			JSONObject json = new JSONObject(msg);
			String tuuid=json.optString("uuid",null);
			if(tuuid==null||uuid.equals(tuuid)){
				String type=json.getString("type");
				if("keyevent".equals(type)){
					handleKeyevent(json);
				}else if("config".equals(type)){
					handleConfig(json);
				}else if("toast".equals(type)){
					handleToast(json);
				}else if("inquiry".equals(type)){
					handleInquiry(json);
				} else if("rcStatus".equals(type)){
					handleRemoteContrlerStatus(json);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			repeatVersion++;
			Log.d(TAG, "handleRemoteEvent e="+e.getMessage());
		}

	}
	/**
	 * "allRcDisconnect" sets the generation to 0 instead of incrementing it.
	 */
	private void handleRemoteContrlerStatus( JSONObject json) throws Exception{
		String msg=json.getString("msg");
		if("allRcDisconnect".equals(msg)){
			repeatVersion=0;
			showToast("AllRemoteDisconnect");
		}
	}
	/**
	 * Replies with this instance's uuid so the sender can tell which receiver answered.
	 */
	private void handleInquiry( JSONObject json){
		sendMessage( "{\"act\":\"responeInquiry\",\"uuid\":\""+uuid+"\"}");
	}
	private void handleToast(JSONObject json) throws Exception{		
		final String msg=json.getString("msg");
		showToast(msg);
	}
	/**
	 * Shown from the work thread's looper; before create the handler is null and the toast is
	 * dropped, and any exception from the toast is swallowed.
	 */
	private void showToast(final String msg){
		if(handler!=null){
			handler.post(new Runnable(){
					public void run(){
						try{
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}catch(Exception e){}
					}
				});
		}
	}
	/**
	 * Each array element is read as a string and parsed again as JSON. Only entries with relay
	 * true are stored, a later entry for the same code overwrites the earlier one, and relay false
	 * never removes a mapping.
	 */
	private void handleConfig( JSONObject json) throws Exception{
		JSONArray ja=json.getJSONArray("config");
		for (int i=0; i<ja.length(); i++) {
			JSONObject  jconfig=new JSONObject(ja.getString(i));
			boolean  relay=jconfig.getBoolean("relay");
			String keyname=jconfig.getString("keyname");
			int keycode=jconfig.getInt("keycode");
			if(relay)
		    {
				relaySparseArray.put(keycode, keyname);
			}
		}
	}
	/**
	 * Handles codes outside 0 to 255: when foreground, it sends a broadcast to other processes;
	 * otherwise KeyProxy gets the name.
	 */
	private void handleNotStandKey( int keyCode, int keyAction)
	{
		String keyString =KeyValueMap(keyCode);
		String keyActionString=keyActionMap(keyAction);
		Log.i(TAG,"handleNotStandKey keyString: "+keyString+" keyAction: "+keyActionString+" isOnTop="+isOnTop());
		if(isOnTop())
		{
			sendKeyBroadcast(keyString,keyActionString);
		}
		else
		{			
			KeyProxy.get().onKeyName(keyAction,keyString);
		}
	}
	private void sendKeyBroadcast(String keyName,String keyAction)
	{
		Intent intent= new Intent();
		intent.setAction(JSartService.KeyeventAction);
		intent.putExtra("keyName", keyName);
		intent.putExtra("keyAction", keyAction);
		try
		{
			context.sendBroadcast(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}		
	}
	private boolean isOnTop()
	{
		return isUiForground;
	}
	/**
	 * Only codes 256 to 261 have names; any other code yields an empty string.
	 */
	private String KeyValueMap(int keyCode)
	{
		String keyName="";
		switch( keyCode )
		{
			case 256:
				keyName = "MOVIE";
			break;
			case 257:
				keyName = "LIVE";
			break;
			case 258:
				keyName = "EXCHANGE";
			break;
			case 259:
				keyName = "HOMED";
			break;
			case 260:
				keyName = "SEARCH";
			break;
			case 261:
				keyName = "TV_HOME";
			break;
		}
		return keyName;
	}
	/**
	 * Only 0 and 1 are named; other actions yield an empty string.
	 */
	private String keyActionMap(int keyAction)
	{	
		String keyActionString ="";
		switch( keyAction )
		{
			case 0:
				keyActionString = "ACTION_DOWN";
			break;
			case 1:
				keyActionString = "ACTION_UP";
			break;
		}
		return keyActionString;
	}
	/**
	 * Relayed codes are checked before the standard range, so a config entry can take over even a
	 * code from 0 to 255. Example: code 256 with action 0 is not in the range and ends as "MOVIE"
	 * with "ACTION_DOWN".
	 */
	private void handleKeyevent( JSONObject json) throws Exception{
		int code=json.getInt("code");
		int action=json.getInt("action");
		long tick=json.getLong("tick");
		String mac=json.getString("mac");
		// sn is optional and defaults to 0.
		long sn=json.optLong("sn", 0);
		KeyMessageStore currentKey=new KeyMessageStore(code,action,tick,mac,sn);
		if(!currentKey.isNewestKey(lastKey)){
			Log.i(TAG,"handleKeyevent this keyevent is not Newest,return ...");
			return;
		}
		// lastKey is updated before the action is checked, so a key later dropped for an unknown
		// action still counts for the duplicate check.
		lastKey=currentKey;
		repeatVersion++;
		String relayName=relaySparseArray.get(code);
		if(relayName!=null){
			relayKeyevent(relayName,keyActionMap(action));
			return;
		}
		// KeyEvent.ACTION_DOWN and ACTION_UP are 0 and 1, so those cases pass the value through,
		// while wire value 3 becomes ACTION_MULTIPLE, which is 2.
		if(code>=0&&code<=255){
			switch (action){
				case 0:
					action= KeyEvent.ACTION_DOWN;
					break;
				case 1:
					action= KeyEvent.ACTION_UP;
					break;
				case 3:
					action=KeyEvent.ACTION_MULTIPLE;
					break;
				default:
					Log.i(TAG, "default action="+action);
					return;
			}
			Log.i(TAG, "handleKeyevent code="+code+" action="+action);
			KeyEvent keyevent=new KeyEvent(action, code);
			sendKeyEvent(keyevent);
			autoUper(keyevent);
		}
		else if(action ==KeyEvent.ACTION_DOWN)
		{
			handleNotStandKey(code, action);
		}	
	}
	/**
	 * Code of the last injected key-down still awaiting its key-up, or -1 when none.
	 */
	int TimeoutUpKeyCode=-1;
	Runnable AutoUperRunnable=new Runnable(){
		@Override
		public void run() {
			Log.i(TAG," AutoUperRunnable send a up action....");
			KeyEvent e=new KeyEvent(KeyEvent.ACTION_UP, TimeoutUpKeyCode);
			sendKeyEvent(e);
		}
	};
	/**
	 * After each key-down, a synthetic key-up is scheduled for 500 ms later unless a real key-up
	 * for that code cancels it. Example: down 19, then down 20 within 500 ms, sends up 19 at once
	 * and re-arms the timer for 20; a repeated down of the same code only restarts the timer.
	 */
	private void autoUper(KeyEvent e){
		if(e.getAction()==KeyEvent.ACTION_DOWN){
			if(TimeoutUpKeyCode!=-1){
				if(TimeoutUpKeyCode!=e.getKeyCode()){
					Log.i(TAG, " auto send a up....");
					sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, TimeoutUpKeyCode));
					TimeoutUpKeyCode=-1;
				}
			}
			handler.removeCallbacks(AutoUperRunnable);
			handler.postDelayed(AutoUperRunnable, 500);
			TimeoutUpKeyCode=e.getKeyCode();
		}else if(e.getAction()==KeyEvent.ACTION_UP){
			if(TimeoutUpKeyCode==e.getKeyCode()){
				handler.removeCallbacks(AutoUperRunnable);
				TimeoutUpKeyCode=-1;
			}
		}
	}

	/**
	 * A successful injection reports resumed; an exception reports failed and schedules a probe.
	 * In the background the event goes to KeyProxy instead.
	 */
	private void sendKeyEvent(KeyEvent event){		
		Log.i(TAG,"... sendKeyEvent keycode="+event.getKeyCode()+" action="+event.getAction()+" ins="+instrumentation+" top="+isOnTop());
		if(instrumentation==null){
			instrumentation = new Instrumentation();
		}
		if(isOnTop())
		{
			try{
				Log.i(TAG,"inject keycode s!");
				instrumentation.sendKeySync(event);
				Log.i(TAG,"inject keycode e!");
				notifyApInjectResumed();					
			}catch (Exception e){
				Log.e(TAG,"error:" + e.getMessage());
				e.printStackTrace();
				notifyApInjectFailed();
				startProbeDailog();
			}			
		}
		else
		{
			KeyProxy.get().onKeyEvent(event);
		}
	}
	private void notifyUiForegroudStatus()
	{
		repeatVersion++;
		if(isOnTop())
		{
			sendMessage("{\"act\":\"injectFailed\",\"uuid\":\""+uuid+"\"}");
		}
		else
		{
			sendMessage("{\"act\":\"injectFailed\",\"uuid\":\""+uuid+"\"}");
		}
		
	}
	/**
	 * Only the first failure in a row sends injectFailed; notifyApInjectResumed re-arms it.
	 */
	private void notifyApInjectFailed(){
		repeatVersion++;
		if(injectKeyeventOk){
			sendMessage("{\"act\":\"injectFailed\",\"uuid\":\""+uuid+"\"}");			
			injectKeyeventOk=false;
		}
	}
	/**
	 * While foreground, a key-up with code 6666 is sent 500 ms later through sendKeyEvent. If that
	 * injection fails too, it schedules another probe, so probing repeats every 500 ms until
	 * injection works or the UI leaves the foreground.
	 */
	private void startProbeDailog(){
		Log.i(TAG, "startProbeDailog keycode isUiForground="+isUiForground);
		if(isUiForground ){
			if (handler!=null){
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Log.i(TAG,"startProbeDailog keycode 6666");
						sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 6666));
					}
				}, 500);
			}
		}
	}
	private void notifyApInjectResumed(){
		Log.i(TAG,"notifyApInjectResumed injectKeyeventOk="+injectKeyeventOk);
		if(!injectKeyeventOk){
			Log.i(TAG,"notifyApInjectResumed sendMessage s");
			sendMessage("{\"act\":\"injectResumed\",\"uuid\":\""+uuid+"\"}");
			Log.i(TAG,"notifyApInjectResumed sendMessage e");
			injectKeyeventOk=true;
		}else{
			Log.i(TAG,"notifyApInjectResumed not sendMessage");
		}
	}
	/**
	 * Goes through LocalBroadcastManager, so only receivers in this process see it, unlike
	 * sendKeyBroadcast.
	 */
	private void relayKeyevent(String keyname,String action){
		Intent intent=new Intent(JSartService.KeyeventAction);
		intent.putExtra("keyName", keyname);
		intent.putExtra("keyAction", action);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Re-injects its event every interval milliseconds on the work handler for as long as
	 * repeatVersion equals ver.
	 */
	class Repeater implements Runnable{
		int ver;
		int interval;
		KeyEvent event;
		public Repeater(int ver,int interval,KeyEvent event){
			Log.i(TAG,"Repeater() keycode="+event.getKeyCode()+" action="+event.getAction()+" v="+ver);
			this.ver=ver;
			this.interval=interval;
			this.event=event;
		}
		@Override
		public void run() {			
			if(repeatVersion==ver){
				Log.i(TAG, "Repeater repeatVersion="+repeatVersion+" keycode="+event.getKeyCode());
				sendKeyEvent(event);
				handler.postDelayed(this, interval);
			}
		}
	}
	public void notifyStart(String uuid){
		Log.d(TAG, "notifyStart ...uuid="+uuid);
		// Set before create so that replies carry it.
		this.uuid=uuid;
		create();
	}
	public void notifyStop(){
		Log.d(TAG, "notifyStop ...");
		release();
	}
	/**
	 * The receiver is opened or closed only on a change of state, so repeated true does not open a
	 * second socket.
	 */
	public void notifyOnline(boolean online){	
		Log.d(TAG, "notifyOnline ...");
		repeatVersion++;
		if(online){
			if(!isNetworkOk){
				registerRemoteEventReceiver();
			}					
		}else{
			if(isNetworkOk){
				unregisterRemoteEventReceiver();
			}
		}
		isNetworkOk=online;
	}
	public void notifyOnForground(boolean foregroud){
		if(isUiForground!=foregroud){
			isUiForground=foregroud;
			Log.d(TAG, "notifyOnForground ... "+foregroud);
		}
	}
	/**
	 * After the handshake pendings is null and messages are posted straight to the messager.
	 */
	private synchronized void sendMessage(String message){
		Log.i(TAG,"s sendMessage msg="+message+" pendings="+pendings+" j="+messager);
		if(pendings!=null)
		{
			pendings.add(message);
		}
		else
		{
			messager.post(message);
		}
		Log.i(TAG,"e sendMessage msg="+message+" pendings="+pendings);
	}
	
	@Override
	public void setJSartModule(JSartModule module) {
		Log.i(TAG, "setJSartModule ");
		this.module=module;
		if(this.module==null){
			throw new RuntimeException("JSartModule is null");
		}
		context=module.getContext();
		localBroadcastManager=LocalBroadcastManager.getInstance(context);
	}
}
