/*
 * Tests how ServiceA installs module zips under jsart in its private dir, starts one runtime per
 * module, and talks to each module's script on the topic "Module:<name>". The script side posts
 * {"connect":true}; the service then sends on_module_start followed by queued events such as
 * on_module_online, all as JSON behind a "::" prefix. In the other direction, the script posts
 * "toast:" text or component commands that create, call and delete Java objects by class name. The
 * overriding start() waits for a runtime, so tests bind their script ends only once one is up.
 */
package zalmetec;

import static org.junit.Assert.*;

import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import com.melsadex.vgate.manager.ServiceA;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ModuleTest extends ServiceTestBase {

	private File jsart() {
		return new File(privateDir(), "jsart");
	}

	/** Puts a module zip into jsart/dir. */
	private void module(String dir, String name) throws Exception {
		File zip = new File(jsart(), dir + "/" + name + ".zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), new byte[] {'P', 'K', 3, 4});
	}

	/** Starts the service and waits until its modules' runtimes run, as a script starts then. */
	@Override
	protected ServiceA start() throws Exception {
		// The count is taken first because runtimes from earlier tests in the JVM may still be
		// running.
		long before = running();
		super.start();
		await(() -> running() > before);
		return service;
	}

	/** Plays the demo module's script up to its start message. */
	private Script connect() throws Exception {
		Script script = new Script("Module:demo");
		// The service answers the connect with on_module_start carrying a uuid; any other first
		// message fails here.
		script.messager.post("{\"connect\":true}");
		assertTrue(script.next().startsWith("::{\"act\":\"on_module_start\",\"uuid\":\""));
		return script;
	}

	private static String act(String msg) throws Exception {
		// Drops the two-character "::" prefix before parsing.
		return new JSONObject(msg.substring(2)).getString("act");
	}

	private static void component(Script script, String type, String name, String more) {
		// The key is spelled "copment", as the service reads it. more adds fields and must begin
		// with a comma, so component(s, "delete", "t", "") gives {"copment":"delete","name":"t"}.
		script.messager.post("{\"copment\":\"" + type + "\",\"name\":\"" + name + "\"" + more + "}");
	}

	@Test
	public void bundledModulesAreInstalledOnce() throws Exception {
		start();
		// The bundled jsm/demo.zip must be copied byte for byte to zip/demo.zip, with a
		// data/demo/lua folder made and asset_load left as a marker.
		byte[] asset = app().getAssets().open("jsm/demo.zip").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(new File(jsart(), "zip/demo.zip").toPath()));
		assertTrue(new File(jsart(), "data/demo/lua").isDirectory());
		assertTrue(new File(jsart(), "asset_load").exists());
		controller.destroy();
		// With the copy deleted and asset_load still present, a second start must not install the
		// zip again; super.start does not wait for a runtime.
		new File(jsart(), "zip/demo.zip").delete();
		super.start();
		assertFalse(new File(jsart(), "zip/demo.zip").exists());
	}

	@Test
	public void upgradeReplacesModules() throws Exception {
		// An upgrade set: a module in zip_u, a plugin_app_u folder and the upgrade.success marker.
		module("zip_u", "m");
		new File(privateDir(), "plugin_app_u").mkdirs();
		new File(privateDir(), "upgrade.success").createNewFile();
		start();
		// Afterwards zip holds only m.zip, not even the bundled demo.zip, and every upgrade item
		// has been removed.
		assertArrayEquals(new String[] {"m.zip"}, new File(jsart(), "zip").list());
		assertFalse(new File(jsart(), "zip_u").exists());
		assertFalse(new File(privateDir(), "plugin_app_u").exists());
		assertFalse(new File(privateDir(), "upgrade.success").exists());
	}

	@Test
	public void moduleStartsAndSendsStartBeforeQueuedMessages() throws Exception {
		module("zip", "libjsart");
		start();
		Script script = connect();
		// on_module_online was queued before the script connected and arrives only after
		// on_module_start.
		JSONObject online = new JSONObject(script.next().substring(2));
		assertEquals("on_module_online", online.getString("act"));
		assertTrue(online.has("ip") && online.has("type"));
		// No service end is bound for libjsart, even though its zip sits in zip.
		assertFalse(new Script("Module:libjsart").messager.isReady());
	}

	@Test
	public void networkChangesReachModulesOnlyOnChange() throws Exception {
		start();
		Script script = connect();
		// Skips on_module_online.
		script.next();
		setOnline(false);
		assertEquals("::{\"act\":\"on_module_offline\"}", script.next());
		// A second offline with no change in state sends nothing.
		setOnline(false);
		idle();
		assertTrue(script.received.isEmpty());
		setOnline(true);
		assertEquals("on_module_online", act(script.next()));
	}

	@Test
	public void scriptMessagesShowToastsAndDriveComponents() throws Exception {
		start();
		Script script = connect();
		script.messager.post("toast:hi");
		await(() -> "hi".equals(ShadowToast.getTextOfLatestToast()));
		// Creates a zalmetec.ToastUtils named t; invoking its show with a param gives a long
		// toast.
		component(script, "new", "t", ",\"class\":\"zalmetec.ToastUtils\"");
		component(script, "invoke", "t", ",\"method\":\"show\",\"param\":\"long one\"");
		await(() -> "long one".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		component(script, "new", "u", ",\"class\":\"zalmetec.UpgradeModule\"");
		component(script, "invoke", "u", ",\"method\":\"notifyShowUpgrade\"");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// After the delete, invoking t does nothing, so only "hi" and "long one" were shown.
		component(script, "delete", "t", "");
		component(script, "invoke", "t", ",\"method\":\"show\",\"param\":\"gone\"");
		idle();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void subclassesReachModules() throws Exception {
		start();
		Script script = connect();
		script.next();
		service.updataApplicationForground(true);
		assertEquals("on_module_container_forground", act(script.next()));
		service.updataApplicationForground(false);
		assertEquals("on_module_container_background", act(script.next()));
		// The "::"-prefixed message is not delivered and the plain one is, so the next message is
		// "global".
		service.postToAllModules("::{\"act\":\"not global\"}");
		service.postToAllModules("global");
		assertEquals("global", script.next());
	}

	@Test
	public void upgradeStartIsSentWhenScriptStartsOrAtOnce() throws Exception {
		start();
		Script module = connect();
		component(module, "new", "u", ",\"class\":\"zalmetec.UpgradeModule\"");
		// notifyStart is invoked before any upgrade script exists; the startUpgrade message waits
		// until that script posts "start".
		component(module, "invoke", "u", ",\"method\":\"notifyStart\",\"param\":\"id\"");
		idle();
		Script script = new Script("upgrade");
		script.messager.post("start");
		JSONObject start = new JSONObject(script.next());
		assertEquals("startUpgrade", start.getString("act"));
		assertEquals("com.melsadex.net.app", start.getString("app_packge"));
		assertEquals(privateDir().getAbsolutePath(), start.getString("filedir"));
		assertEquals("1", start.getString("app_version"));
		// A second notifyStart, made after the script has started, sends the same message at once.
		component(module, "new", "v", ",\"class\":\"zalmetec.UpgradeModule\"");
		component(module, "invoke", "v", ",\"method\":\"notifyStart\",\"param\":\"id\"");
		assertEquals(start.toString(), new JSONObject(script.next()).toString());
	}

	@Test
	public void stopEndsModuleRuntime() throws Exception {
		long before = running();
		// Built directly, without the service. start runs one runtime even though no zip named m
		// exists, and stop ends it.
		JSartModule module = new JSartModule(app());
		module.start(jsart().getAbsolutePath(), "m");
		await(() -> running() == before + 1);
		module.stop();
		await(() -> running() == before);
	}
}
