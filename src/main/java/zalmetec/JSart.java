/*
 * Wraps a native script runtime handle held in peer. create makes the handle, registerZip loads
 * archives only while the instance is still in state 0, run blocks in native code until quit, and
 * quit or finalize releases the handle. createJSartThread runs this sequence on its own thread so
 * a provider can register archives first. The state goes from 0 (created) to 1 (running) to 2
 * (finished), and the native side holds only a weak reference to the Java object.
 */
package zalmetec;

import android.content.res.AssetManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class JSart {

	private static String TAG = "JSart";
	static {
		try {
			System.loadLibrary("polua");
		} catch (Exception ex) {
			Log.e(TAG,"load poluart failed:"+ex.getMessage());
		}
	}

	static public interface ZapProvider {
		void onLoadZap(JSart lua);
	}

	static public JSart create() {
		JSart res = new JSart();
		// A zero handle means native creation failed, so callers get null instead of an object
		// with no peer.
		long p = ncreate(new WeakReference<JSart>(res), 0);
		if (p == 0) {
			Log.i(TAG,"ncreate failed");
			res = null;
		} else
			res.peer = p;
		return res;

	}
	static public JSart createJSartThread(final ZapProvider zp) {

		// blocks the caller until the worker thread has created the instance
		class Mtx {
			private int state = 0;
			JSart jsart = null;

			public synchronized void block() {
				while (state == 0) {
					try {
						wait();
					} catch (Exception e) {
					}
				}
			}

			public synchronized void pass(JSart value) {
				state = 1;
				jsart = value;
				notify();
			}
		}

		final Mtx mtx = new Mtx();
		Thread t = new Thread(new Runnable() {
			public void run() {
				JSart s = null;
				try {
					s = create();
					if(s!=null)
						zp.onLoadZap(s);
				} catch (RuntimeException | Error e) {
					// a missing library or a failing provider must not leave the caller waiting
					e.printStackTrace();
					if(s!=null)
						s.quit();
					s = null;
				}
				// The waiting caller is released before run starts, because run does not return
				// until the runtime quits.
				if(s==null){
					mtx.pass(null);
				}else {
					mtx.pass(s);
					s.run();
				}
			}
		});
		t.start();
		mtx.block();
		return mtx.jsart;
	}
	public boolean registerZip(AssetManager am, String name) {
		boolean res = false;
		// Archives are accepted only before run sets state to 1; after quit, peer is 0 and the
		// call returns false.
		if (peer != 0 && state == 0) {
			res = nloada(peer, am, name);
		}
		return res;
	}
	
	public boolean registerZip(String filename) {
		boolean res = false;
		if (peer != 0 && state == 0) {
			res |= nloadf(peer, filename);
		}
		return res;
	}

	public boolean registerZip(byte[] zip, int offset, int len) {
		boolean res = false;
		if (peer != 0 && state == 0) {
			res |= nloadb(peer, zip, offset, len);
		}
		return res;
	}
	
	public boolean registerZip(byte[] zip) {
		return registerZip(zip,0, zip.length);
	}
	
	public void run() {
		if (state == 0) {
			th = Thread.currentThread();
			synchronized (this) {
				state=1;
			}
			nrun(peer);
			// This runs under the instance lock, so the synchronized quit cannot run between
			// detaching the handle and clearing peer.
			synchronized (this) {
				state=2;
				ndetach(peer);
				peer=0;
			}
			th = null;
		}
	}

	public synchronized void quit() {
		long stmp = peer;
		peer = 0;
		if (stmp != 0) {
			// nquit is sent only while the runtime loop is running, and only once, but the handle
			// is detached in every case.
			if(state==1&&!quiting){
				quiting=true;
				nquit(stmp);
			}
			ndetach(stmp);
		}
	}
	protected void finalize() throws Throwable {
		quit();
		super.finalize();
	}

	private JSart() {

	}

	private volatile boolean quiting=false;
	private volatile long peer = 0;
	private volatile int state = 0;
	private Thread th;
	private static native long ncreate(WeakReference<JSart> j, int bits);

	private static native void ndetach(long p);

	private static native boolean nloada(long p, AssetManager am, String f);
	private static native boolean nloadf(long p, String f);
	private static native boolean nloadb(long p, byte[] buf,int off,int buflen);

	private static native void nrun(long p);

	private static native void nquit(long p);
	
	private static native long nsetent(long p,String dir, String id);

	public void setInfo(String dir, String id) {
		nsetent(peer,dir,id);
	}
}
