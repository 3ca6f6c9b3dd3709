/*
 * Copies the bundled module archives from the jsm asset folder into a private jsart directory
 * once, swaps in a staged zip_u directory after an upgrade marker, and starts one JSartModule per
 * archive found. Network up and down changes and the foreground state are forwarded to every
 * module, and all modules are stopped on destroy. All files live under the private directory that
 * getDir returns for diruuid.
 */
package zalmetec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class JSartService extends Service {

	private static final String TAG = "JSartService";
	public static String KeyeventAction = "com.melsadex.action.ble.KEY";

	private HashMap<String, JSartModule> modules = new HashMap<String, JSartModule>();
	private String diruuid = "16208a1b-bfda-4cb3-869c-f74678784f59";

	private boolean networkOk = false;
	private Context ctx = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
		Log.i("JSartService", "ctx = " + ctx);
		// Order matters: assets must be installed and any upgrade applied before loadModules scans
		// the zip directory.
		setupModules();
		updateModules();
		loadModules();
		NetworkStateQue.getInstance(this).setListen(networkStateListen).queryState();

	}
	@Override
	public void onDestroy() {
		for(JSartModule m: modules.values()){
			m.stop();
		}
		modules.clear();
		NetworkStateQue.release(this);
		super.onDestroy();
	}
	private NetworkStateQue.Listener networkStateListen = new NetworkStateQue.Listener() {
		
		@Override
		public void onNetworkEnable(boolean enable) {
			sendNetstatToModule(enable);
		}
	};
	
	/**
	 * 若存在 upgrade.success 且 zip_u 目录存在，则用 zip_u 替换 zip 目录。
	 */
	private void updateModules(){
		// Logs the whole jsart tree at debug level before anything changes.
		File jsartdir = new File(getPrivateFilesDir()+"/jsart");
		printDir(jsartdir);
		File uploadDir = new File(getPrivateFilesDir()+"/jsart/zip_u");
		File succFile = new File(getPrivateFilesDir()+File.separator+"upgrade.success");
		File zipDir = new File(getPrivateFilesDir()+"/jsart/zip");
		File apkPluginUgradeDir = new File(getPrivateFilesDir()+"/plugin_app_u");
		// The upgrade applies only when both the marker and the staged directory exist, and the
		// marker is deleted either way so it cannot trigger again on a later start.
		if(succFile.exists() && uploadDir.exists()){
			rmDir(zipDir);
			rmDir(apkPluginUgradeDir);
			uploadDir.renameTo(zipDir);
		}
		succFile.delete();
	}
	
	private void printDir(File f){
		if(f.isDirectory()){
			Log.d(TAG,"printDir d="+f.getAbsolutePath());
			File[] list = f.listFiles();
			for(File file:list){
				printDir(file);
			}
		}else if(f.isFile()){
			Log.d(TAG,"printDir f="+f.getAbsolutePath());
		}
	}
	
	private boolean endWith(String s, String m) {

		if (m == null || s == null || s.length() < m.length())
			return false;
		return s.endsWith(m);
	}

	private void loadModules() {
		File dir = new File(getPrivateFilesDir()+"/jsart/zip");
		if (dir.exists()) {
			String files[] = dir.list();
			for (int i = 0; i < files.length; i++) {
				// Archives starting with "lib" are skipped. Any other archive starts a module
				// named by the text before the last dot, so "player.zip" becomes "player".
				if (endWith(files[i], ".zip") && !files[i].startsWith("lib")) {
					int o = files[i].lastIndexOf('.');
					String name = files[i].substring(0, o);
					String jSartPath = getPrivateFilesDir()+"/jsart";
					startModule(jSartPath, name);
				}
			}
		}
	}

	private String getPrivateFilesDir() {
		return getDir(diruuid, MODE_PRIVATE).getAbsolutePath();

	}

	private void startModule(String jsart, String name) {
		// A name that is already running is not started twice.
		if (!modules.containsKey(name)) {
			Log.i("JSartService", "startModule : " + name);
			JSartModule m = new JSartModule(ctx);
			if (m.start(jsart, name)) {
				Log.i("JSartService", "startModule success: " + name);
				modules.put(name, m);
			}
		}
	}

	private void setupModules() {
		File loaded = new File(getPrivateFilesDir()+"/jsart" + "/asset_load");
		// asset_load marks a finished install, so later starts skip copying. It is written only
		// when every archive was installed or already present.
		if (loaded.exists()) {
			Log.i("JSartService", "asset_load exists!!!,return");
			return;
		} else {
			String jSartDir = getPrivateFilesDir()+"/jsart";
			File jDir = new File(jSartDir);
			if (!jDir.exists()) {
				jDir.mkdirs();
			}
			boolean installed = true;
			try {
				String fs[] = getAssets().list("jsm");
				Log.i("JSartService", "setupModules getAssets jsm file.size=" + fs.length);
				for (int i = 0; i < fs.length; i++) {
					Log.i("JSartService", "interate file " + fs[i]);
					int x = fs[i].lastIndexOf('.');
					if (x > 0 && endWith(fs[i], ".zip")) {
						File dstdir = new File(jSartDir);
						// An archive already in zip is left as it is, so an upgraded copy is not
						// overwritten by the bundled one.
						if (!(new File(dstdir, "/zip/" + fs[i])).exists()) {
							if (preInstall(dstdir, "jsm", fs[i]) == null)
								installed = false;
						}
					}
				}
				if(installed)
					loaded.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			print_file_tree(jDir);
		}
	}

	private void print_file_tree(File f) {
		File[] list = f.listFiles();
		for (File file : list) {
			Log.i("JSartService", "list file=" + file.getAbsolutePath());
			if (file.isDirectory()) {
				print_file_tree(file);
			}
		}
	}

	/**
	 * Children are deleted first because File.delete cannot remove a non-empty directory.
	 */
	private void rmDir(File f) {
		if (f.exists()) {
			if (f.isDirectory()) {
				String[] childs = f.list();
				for (int i = 0; i < childs.length; i++) {
					File sf = new File(f, childs[i]);
					rmDir(sf);
				}
			}
			f.delete();

		}
	}

	private File preInstall(File jsartDir, String srcDir, String name) {
		Log.i("JSartService", "jsartDir : " + jsartDir + " /srcDir : " + srcDir + " /name : " + name);
		File f = null;
		InputStream in = null;
		RandomAccessFile raf = null;

		boolean ret = false;
		try {
			File dstDir = new File(jsartDir, "zip");
			File dataDir = new File(jsartDir, "data/" + name.substring(0, name.lastIndexOf('.')) + "/lua");
			dstDir.mkdirs();
			// mkdirs returns false when the directory already exists, so only a false result with
			// no directory counts as a failure.
			if (dataDir.mkdirs() == false && !dataDir.isDirectory()) {
				Log.i("JSartService", "mkdir lua dir " + dataDir.getAbsolutePath() + " failed!");
				return null;
			} else {
				Log.i("JSartService", "mkdir dir " + dataDir.getAbsolutePath() + " ok !");
			}
			f = new File(dstDir, name);
			if (f.exists()) {
				Log.i("JSartService", " file " + f.getAbsolutePath() + " exists! return");
				ret = true;
				return f;
			}
			if (f.createNewFile() == false) {
				Log.i("JSartService", "createNewFile " + f.getAbsolutePath() + " failed!");
				return null;
			}

			in = getAssets().open(srcDir + "/" + name);
			raf = new RandomAccessFile(f, "rw");
			int len = 0;
			byte[] buffer = new byte[4096];
			// The loop stops when available reports 0, and a read of 0 or fewer bytes before then
			// fails the install.
			while (in.available() > 0) {
				len = in.read(buffer);
				if (len <= 0) {
					return null;
				}
				raf.write(buffer, 0, len);
			}

			in.close();
			raf.close();
			ret = true;
			return f;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (raf != null)
					raf.close();
				if (in != null)
					in.close();
			} catch (Exception e2) {
			}
		} finally {
			// On every failure path the partial archive and the module's data directory are
			// removed, so a later start retries from scratch.
			if (ret == false) {
				if (f != null && f.exists())
					f.delete();
				rmDir(new File(jsartDir, "data/" + name.substring(0, name.lastIndexOf('.'))));
			}
		}

		return null;
	}
	
	private void sendNetstatToModule(boolean on){
		String ip = null, type = null;
		// Only a change of state is reported, so repeated onNetworkEnable(true) calls send one
		// online message. The ip and type are looked up only when going online.
		if(networkOk != on){
			if(on){
				Log.i(TAG,"sendNetstatToModule network ok!");
				ip = NetworkStateQue.getIP(ctx);
				type = NetworkStateQue.getType(ctx);
			}
			if(modules != null){
				for(JSartModule m: modules.values()){
					if(m != null){
						if(on)
							m.notifyOnline(ip,type);
						else
							m.notifyOffline();	
					}
				}
			}
		}
		networkOk = on;
	}

	protected void updataApplicationForground(boolean forground) {
		for(JSartModule m: modules.values()){
			// Sent with the "::" prefix so that postModuleMessage accepts it.
			if(forground){
				m.postModuleMessage("::{\"act\":\"on_module_container_forground\"}");
			}else{
				m.postModuleMessage("::{\"act\":\"on_module_container_background\"}");
			}
		}
	}

	protected void postToAllModules(String msg) {
		for(JSartModule m: modules.values()){
			// postGlobalMessage forwards only messages without the "::" prefix.
			m.postGlobalMessage(msg);
		}
	}
}
