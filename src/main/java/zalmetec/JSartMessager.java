/*
 * Binds a named topic on the native message side and turns native callbacks into Handler posts on
 * a chosen Looper, the main one by default. bind returns null when the native side gives no
 * handle. The post methods need a live handle and throw once it is gone, and close or a type-4
 * callback releases it.
 */
package zalmetec;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class JSartMessager {

	private static String TAG = "JSartMessager";
	static {

		// make sure the native library is loaded by JSart's static initializer
		try {
			Class.forName(JSart.class.getName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	static public interface Callback {

		void onMessage(String msg);
		void onClosed();
	}


	private int state=0;
	static public JSartMessager bind(String topic,Callback f){
		return bind(topic,f,null);
	}
	static public JSartMessager bind(String topic,Callback f,Looper looper) {
		Looper l = looper==null ? Looper.getMainLooper() : looper;
		JSartMessager nm = new JSartMessager(f,l);
		long p = nbind(new WeakReference<JSartMessager>(nm),topic,0);
		if(p==0){
			nm = null;
		} else {
			nm.peer = p;
		}
		return nm;
	}

	public boolean isReady(){
		// A closed or never-bound messager reports not ready without calling native code.
		return peer==0 ? false : nisready(peer);
	}
	
	public void post(String msg){
		postDelay(msg,0);
	}
	
	public void postDelay(String msg, int delay){
		if(peer==0)throw new IllegalStateException("messager broke");
		// Negative delays are clamped to 0.
		npost(peer,msg, false,delay<=0 ? 0 : delay);
	}

	public void postFrontOfQueue(String msg){
		if(peer==0)throw new IllegalStateException("messager broke");
		npost(peer,msg, true, 0);
	}
	public void close() {
		// Clearing peer first makes a second close, including the one from finalize, do nothing.
		long stmp = peer;
		peer = 0;
		if (stmp != 0) {
			nclose(stmp);
			ndetach(stmp);
		}
	}
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	private long peer = 0;
	private Callback callback;
	private Handler handler;
	
	private JSartMessager(Callback f,Looper looper){
		handler=new Handler(looper);
		callback = f;
		peer = 0;
	}
	
	/**
	 * Type 1 posts, type 2 posts after arg milliseconds, type 3 posts at the front of the queue,
	 * and type 4 closes this messager and then posts onClosed. A type-2 message with a negative
	 * arg is delivered at once on the calling thread instead of through the Handler.
	 */
	private void onCallback(final int type, final String msg, int arg){

		if (type==2&&arg<0) {
			callback.onMessage(msg);
			return;
		}

		final Runnable r=new Runnable() {
			@Override
			public void run() {
				if(type!=4)
				   callback.onMessage(msg);
				else
					callback.onClosed();
			}
		};
		switch(type){
		case 1:
			handler.post(r);
			break;
		case 2:
			handler.postDelayed(r, arg);
			break;
		case 3:
			handler.postAtFrontOfQueue(r);
			break;
		case 4:
			close();
			handler.post(r);
		}
	}
	
	

	// called from native code
	private static void ncallback(Object k, int type, Object b, int arg) {
		// The key is the weak reference passed to nbind, so a collected messager drops the
		// callback. Byte arrays are decoded with the platform default charset.
		@SuppressWarnings("unchecked")
		WeakReference<JSartMessager> wo = (WeakReference<JSartMessager>) k;
		JSartMessager s = wo.get();
		if (s != null) {
			String msg = null;
			if (b instanceof String)
				msg = (String) b;
			else if (b instanceof byte[]) {
				try {
					msg = new String((byte[])b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			s.onCallback(type, msg, arg);
		}

	}

	private static native long nbind(WeakReference<JSartMessager> ref,String topic,int type);
	private static native boolean nisready(long peer);
	private static native void npost(long peer, String msg,boolean front,int delay);
	private static native void nclose(long stmp);
	private static native void ndetach(long stmp);
	
	
}
