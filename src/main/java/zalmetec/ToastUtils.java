/*
 * Shows long toast messages using the context taken from the JSartModule it is attached to;
 * setJSartModule must run before show, which otherwise passes a null context.
 */
package zalmetec;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils implements JSartModuleComponent {

	private JSartModule module;

	private Context context = null;

	public void show(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void setJSartModule(JSartModule jsartModule) {
		module = jsartModule;
		if (module == null) {
			throw new RuntimeException("JSartModule is null");
		}
		context = module.getContext();
	}

}
