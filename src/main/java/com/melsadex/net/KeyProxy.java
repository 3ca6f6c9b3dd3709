/*
 * Reaches the ApKeyEventHandler singleton through reflection and forwards key events, or an int
 * with a name, to its two onBackgroundKey overloads, printing failures rather than throwing.
 */
package com.melsadex.net;

import android.view.KeyEvent;

import java.lang.reflect.Method;

class KeyProxy {
	static KeyProxy me;
	
	//ApKeyEventHandler
	Object handler;
	Method onKey;
	Method onName;
	
	public KeyProxy() throws Exception {
		Class c=Class.forName("com.melsadex.join.homed.operator.ApKeyEventHandler");
		//获取静态实例
		Method m=c.getDeclaredMethod("get");
		handler=m.invoke(c);
		
		onKey=c.getDeclaredMethod("onBackgroundKey", KeyEvent.class);
		onName=c.getDeclaredMethod("onBackgroundKey", int.class,String.class);
	}
	
	public static KeyProxy get(){
		// When construction fails, me stays null, so get returns null and tries again on the next
		// call.
		if(me==null){
			try{
				me=new KeyProxy();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return me;
	}
	
	void onKeyEvent(KeyEvent key){
		try{
			onKey.invoke(handler, key);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	void onKeyName(int ac,String name){
		try{
			onName.invoke(handler, ac,name);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
