/*
 * Runs one named script module on its own thread. start records the base path and starts th, which
 * creates a JSart, registers the module's data directory and archives, binds topic "Module:" plus
 * the name, and then blocks in the runtime loop. Outgoing messages wait in pendings until
 * notifyStart, which a ready messager or the script's connect message triggers. notifyStart sends
 * the start event first and then flushes the queue. Component messages create, remove or invoke
 * Java objects by class and method name.
 */
package zalmetec;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

public class JSartModule  {
	private Context ctx;
	private String jSartPath;
	private String moduleName;
	private JSart jsart;
	private String TAG="JSartModule";
	private JSartMessager messager = null;
	HashMap<String,Object> components = new HashMap<String, Object>();
	public JSartModule(Context context) {
		ctx = context;
		uuid = UUID.randomUUID();
	}
	private JSartMessager.Callback callback = new JSartMessager.Callback() {
		
		@Override
		public void onMessage(String msg) {
			Log.d(TAG,"onMessage callback="+this+" module onMessage:" + msg);
			// The exact connect text starts the module, and a "toast:" message shows the text
			// after its 6-character prefix.
			if("{\"connect\":true}".equals(msg)){
				Log.i(TAG,"start lua is start : msg="+msg);
				notifyStart();
			}else if(msg.startsWith("toast:")){
				Toast.makeText(ctx, msg.substring(6), Toast.LENGTH_SHORT).show();
			}else if(msg.startsWith("{\"copment\":")){
				Log.d(TAG," copment message .......");
				try {
					handleCompentMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onClosed() {
			
		}
	};
	
	Vector<String> pendings = new Vector<String>();
	private UUID uuid;
	private Thread th = new Thread(new Runnable() {

		@Override
		public void run() {

			jsart = JSart.create();
			if (jsart == null) {
				Log.i(TAG,"jsart create failed");
				throw new RuntimeException();
			}
			
			// When jSartPath is not absolute, setPath loads these paths from the app's assets
			// instead of the file system.
			setPath(jSartPath+"/data/"+moduleName+"/lua");
			setPath(jSartPath+"/zip/"+moduleName+".zip");
			setPath(jSartPath+"/zip/zalmetec.zip");
			setPath(jSartPath+"/zip/libjsart.zip");
			Log.i(TAG,"start bind module: "+moduleName+" callback="+callback);
			messager = JSartMessager.bind("Module:" + moduleName, callback);
			if (messager.isReady()) {
				Log.i(TAG, "start java is ready,send start msg !!!!!!!!!!!!! "+moduleName+"thread Module");
				notifyStart();
			} 

			jsart.setInfo(jSartPath + "/data/" + moduleName, moduleName);
			jsart.run();

		}
	});
	
	protected void handleCompentMessage(String msg) throws Exception {
		JSONObject json = new JSONObject(msg);
		String type = json.getString("copment");
		if("new".equals(type)){
			String name = json.getString("name");
			String className = json.getString("class");
			Class clazz = Class.forName(className);
			Object ob = clazz.newInstance();
			if(ob instanceof JSartModuleComponent){
				((JSartModuleComponent)ob).setJSartModule(this);
			}
			components.put(name, ob);
		}else if("delete".equals(type)){
			String name = json.getString("name");
			components.remove(name);
		}else if("invoke".equals(type)){
			String name = json.getString("name");
			String method = json.getString("method");
			// param is optional: without it the no-argument method is looked up, and otherwise the
			// overload taking one String.
			String param = (String) json.opt("param");
			Object obj = components.get(name);
			if(param==null){
				Method target = obj.getClass().getMethod(method);
				target.invoke(obj);
			}else{
				Method target = obj.getClass().getMethod(method,String.class);
				target.invoke(obj, param);
			}
		}
	}

	// messages are queued until the module has started
	private synchronized void sendMessage(String msg) {
		// pendings becomes null after notifyStart, so later messages go straight to the messager.
		if (pendings != null) {
			pendings.add(msg);
		} else {
			messager.post(msg);
		}
	}

	private synchronized void notifyStart() {
		// The start event is posted at the front so the script receives it before any queued
		// message.
		messager.postFrontOfQueue("::{\"act\":\"on_module_start\",\"uuid\":\""+uuid.toString()+"\"}");
		for(String msg:pendings){
			messager.post(msg);
		}
		pendings=null;
	}
	void notifyStop() {
		sendMessage("::{\"act\":\"on_module_stop\"}");
	}
	void notifyOnline(String ip,String type){
		sendMessage("::{\"act\":\"on_module_online\",\"ip\":\"" + ip + "\",\"type\":\""  + type + "\"}");
	}
	void notifyOffline() {
		sendMessage("::{\"act\":\"on_module_offline\"}");
	}
	void setPath(String p){
		// An absolute path is read from the file system and anything else as an asset name, so p
		// must not be empty.
		if(p.charAt(0)=='/'){
			Log.i(TAG,"setpath:"+p);
			jsart.registerZip(p);
		}else{
			Log.i(TAG,"setpath in asset:"+p);
			jsart.registerZip(ctx.getAssets(),p);
		}
	}
	public boolean start(String jSartPath, String name) {
		if(jSartPath==null) throw new RuntimeException();
		this.jSartPath = jSartPath;
		this.moduleName = name;
		th.start();
		return true;
	}
	
	public Context getContext(){
		return ctx;
	}
	public void stop() {
		jsart.quit();
		jsart = null; 
	}

	public String getPath() {
		return jSartPath;
	}
	void postModuleMessage(String msg) {
		// Module messages carry the "::" prefix and global ones lack it; each of these two methods
		// drops the other kind.
		if(msg.startsWith("::")){
			sendMessage(msg);
		}
	}
	void postGlobalMessage(String msg) {
		if(!msg.startsWith("::")){
			sendMessage(msg);
		}
	}
	
}
