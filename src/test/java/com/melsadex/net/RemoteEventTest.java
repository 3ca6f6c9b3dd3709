/*
 * Drives the service's remote-event path end to end: each test starts ServiceA, sends JSON packets
 * over UDP, and reads the outcome from the stub key handler's log, from toasts, from broadcasts,
 * or from messages on the "remoteEvent" topic. Where a key goes depends on whether an activity is
 * started: with none it reaches ApKeyEventHandler, and with one it is injected or broadcast. Keys
 * that a config packet marks as relay go out as local broadcasts instead. Messages to the script
 * side are held until it posts "start".
 */
package com.melsadex.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import zalmetec.ServiceTestBase;

public class RemoteEventTest extends ServiceTestBase {

	/**
	 * Shared by all tests and only ever incremented, so each packet built by key() carries a tick
	 * above every earlier one. Resending the same string repeats its tick, which the service logs
	 * as "is not Newest" and drops.
	 */
	private static long tick = 0;

	private static String key(int code, int action) {
		// For example, key(23, 0) after two earlier calls gives
		// {"type":"keyevent","code":23,"action":0,"tick":3,"mac":"aa:bb"}; action 0 and 1 are
		// KeyEvent.ACTION_DOWN and ACTION_UP.
		return "{\"type\":\"keyevent\",\"code\":" + code + ",\"action\":" + action + ",\"tick\":" + (++tick)
				+ ",\"mac\":\"aa:bb\"}";
	}

	private static long logged(String tag, String msg) {
		// Matches by substring, so a short msg such as "key" matches every line the handler
		// logged, which is how some tests count all keys at once.
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(msg)).count();
	}

	private static void awaitLog(String tag, String msg) throws Exception {
		await(() -> logged(tag, msg) > 0);
	}

	private static final String HANDLER = "ApKeyEventHandler", REMOTE = "RemoteEvent2...";

	private List<Intent> broadcasts() {
		// Only global broadcasts, as Robolectric records them; those sent through
		// LocalBroadcastManager do not appear here.
		return shadowOf((Application) app()).getBroadcastIntents();
	}

	/** Stands in for the device's input injection, which Robolectric does not refuse. */
	static class Injector extends Instrumentation {
		/**
		 * The test thread touches these, and so does whichever thread the service injects on,
		 * hence volatile and a synchronized Vector.
		 */
		volatile boolean fail = false;
		final List<KeyEvent> sent = new Vector<>();

		@Override
		public void sendKeySync(KeyEvent event) {
			// This is the exception and message the platform raises for injecting into another app
			// without INJECT_EVENTS, so the service sees a real refusal.
			if (fail)
				throw new SecurityException("Injecting to another application requires INJECT_EVENTS permission");
			sent.add(event);
		}
	}

	@Test
	public void startHooksAssetsFirstAndDestroyReleasesRemoteEventModulesAndReceivers() throws Exception {
		// Runtimes are counted across the whole JVM, so the checks compare against this count
		// rather than against zero.
		long before = running();
		start();
		// Once "OverlayConfig" lines are skipped, the very first log line must be the AssetHook
		// stub's, proving the hook runs before the service logs anything else.
		assertEquals("hookAssetManager " + service, ShadowLog.getLogs().stream()
				.filter(l -> !l.tag.equals("OverlayConfig")).findFirst().get().msg);
		Script script = new Script("remoteEvent");
		// Ready at once, because the service has already bound its own end of "remoteEvent".
		assertTrue(script.messager.isReady());
		await(() -> running() == before + 1);
		controller.destroy();
		// Cleared so that the @After stop does not destroy the service a second time.
		controller = null;
		// Destroying the service closes its end of the topic, and this end sees that as onClosed.
		await(() -> script.closed);
		await(() -> running() == before);
		assertFalse(shadowOf((Application) app()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	@Test
	public void restartBroadcastOpensDialogAndCancelShowsToast() throws Exception {
		start();
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.melsadex.upgrade.restart.apk.ACTION"));
		// LocalBroadcastManager delivers through the main looper, so nothing arrives until the
		// looper is idled.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("......取消...... ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundKeyGoesToContainerIsDeduplicatedAndGetsAutoUp() throws Exception {
		// No activity is started, so the app is not on top and keys go to the background handler.
		start();
		String down = key(23, 0);
		udp(down);
		awaitLog(HANDLER, "key code=23 action=0");
		// The same string carries the same tick, so the service must reject it as not newest.
		udp(down);
		awaitLog(REMOTE, "is not Newest");
		// No up packet is ever sent, so this up is one the service makes itself; await moves the
		// clock so a delayed one can fire. The down is still logged once, which proves the resend
		// was dropped.
		await(() -> logged(HANDLER, "key code=23 action=1") == 1);
		assertEquals(1, logged(HANDLER, "key code=23 action=0"));
	}

	@Test
	public void keyOnTopIsInjectedAndInjectFailureIsReported() throws Exception {
		start();
		Script script = new Script("remoteEvent");
		// Lets messages through to the script; until then the service holds them.
		script.messager.post("start");
		Injector injector = new Injector();
		// Replaces the private instrumentation of the service's RemoteEvent with the Injector,
		// since Robolectric would accept every injection.
		java.lang.reflect.Field f = RemoteEvent.class.getDeclaredField("instrumentation");
		f.setAccessible(true);
		f.set(((NetServices) service).remoteEvent, injector);
		// A started activity puts the app on top, which sends ordinary keys to injection rather
		// than to the handler.
		Robolectric.buildActivity(Activity.class).setup();
		udp(key(30, 0));
		await(() -> injector.sent.size() == 1);
		assertEquals(30, injector.sent.get(0).getKeyCode());
		assertEquals(0, logged(HANDLER, "key"));
		injector.fail = true;
		udp(key(31, 0));
		// While sendKeySync throws, the service reports the failure on the topic.
		assertEquals("injectFailed", new JSONObject(script.next()).getString("act"));
		// No further packet is sent, yet injectResumed must follow once injection stops throwing.
		injector.fail = false;
		assertEquals("injectResumed", new JSONObject(script.next()).getString("act"));
	}

	@Test
	public void specialKeysMapToNamesAndOnlyDownCounts() throws Exception {
		start();
		// The up for 258 must not count; only the down for 261 reaches the handler, logged by its
		// name.
		udp(key(258, 1));
		udp(key(261, 0));
		awaitLog(HANDLER, "key name=TV_HOME action=0");
		assertEquals(1, logged(HANDLER, "key"));
	}

	@Test
	public void configRelaysMarkedKeysByLocalBroadcast() throws Exception {
		start();
		List<Intent> relayed = new Vector<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				relayed.add(intent);
			}
		}, new IntentFilter("com.melsadex.action.ble.KEY"));
		// Key 24 is marked relay and key 25 is not.
		udp("{\"type\":\"config\",\"config\":[{\"relay\":true,\"keyname\":\"VOL_UP\",\"keycode\":24},"
				+ "{\"relay\":false,\"keyname\":\"VOL_DOWN\",\"keycode\":25}]}");
		// Waiting until the config is logged makes sure it is applied before the keys below are
		// sent.
		awaitLog(REMOTE, "\"config\"");
		udp(key(24, 0));
		await(() -> relayed.size() == 1);
		assertEquals("VOL_UP", relayed.get(0).getStringExtra("keyName"));
		assertEquals("ACTION_DOWN", relayed.get(0).getStringExtra("keyAction"));
		udp(key(25, 0));
		// Key 25 reaches the handler as usual. Key 24 was sent earlier and is still absent from
		// the log, which shows it went out only as a relay.
		awaitLog(HANDLER, "key code=25");
		assertEquals(0, logged(HANDLER, "key code=24"));
	}

	@Test
	public void toastAndAllRemotesDisconnectedShowToasts() throws Exception {
		start();
		// A toast packet shows its msg, and an rcStatus of allRcDisconnect shows the fixed text
		// AllRemoteDisconnect.
		udp("{\"type\":\"toast\",\"msg\":\"hello\"}");
		await(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
		udp("{\"type\":\"rcStatus\",\"msg\":\"allRcDisconnect\"}");
		await(() -> "AllRemoteDisconnect".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void inquiryIsAnsweredWithUuidOnceScriptStarts() throws Exception {
		start();
		Script script = new Script("remoteEvent");
		udp("{\"type\":\"inquiry\"}");
		awaitLog(REMOTE, "inquiry");
		// Runs everything already posted, so an answer sent before "start" would already be in
		// received.
		idle();
		assertTrue(script.received.isEmpty());
		script.messager.post("start");
		JSONObject answer = new JSONObject(script.next());
		assertEquals("responeInquiry", answer.getString("act"));
		// 36 is the length of a UUID in its standard text form.
		assertEquals(36, answer.getString("uuid").length());
	}

	@Test
	public void packetOfAnotherUuidOrNotJsonChangesNothing() throws Exception {
		start();
		// A packet whose uuid differs from the service's, and one that is not JSON, must both be
		// ignored; the valid packet is sent last.
		udp("{\"type\":\"toast\",\"msg\":\"other\",\"uuid\":\"not-ours\"}");
		udp("not json");
		udp("{\"type\":\"toast\",\"msg\":\"ours\"}");
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("ours", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void containerForegroundDecidesWhereKeysGoAndAppStateIsPosted() throws Exception {
		start();
		Script script = new Script("remoteEvent");
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		// With an activity started, key 256 goes out as a global broadcast named MOVIE.
		udp(key(256, 0));
		await(() -> broadcasts().size() == 1);
		assertEquals("MOVIE", broadcasts().get(0).getStringExtra("keyName"));
		assertEquals("ACTION_DOWN", broadcasts().get(0).getStringExtra("keyAction"));
		// Stopping the only activity takes the app off top, so the next special key goes to the
		// background handler by name.
		activity.pause().stop();
		udp(key(257, 0));
		awaitLog(HANDLER, "key name=LIVE action=0");
		((NetServices) service).remoteEvent.postAppState(true);
		// postAppState(true) posts "foreground" to the topic, and postAppState(false) posts
		// "backstage".
		assertEquals("foreground", new JSONObject(script.next()).getString("act"));
		((NetServices) service).remoteEvent.postAppState(false);
		assertEquals("backstage", new JSONObject(script.next()).getString("act"));
	}

	@Test
	public void listenerFollowsNetworkState() throws Exception {
		start();
		// Going offline closes the listener, so this packet is lost; the sleep gives it time to
		// arrive, in case the listener were still open.
		setOnline(false);
		udp("{\"type\":\"toast\",\"msg\":\"offline\"}");
		Thread.sleep(100);
		setOnline(true);
		udp("{\"type\":\"toast\",\"msg\":\"online\"}");
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("online", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		RemoteEvent remote = ((NetServices) service).remoteEvent;
		// After the stop and the restart, the online state is broadcast again before a packet is
		// expected to get through.
		remote.notifyStop();
		remote.notifyStart("restarted");
		setOnline(true);
		udp("{\"type\":\"toast\",\"msg\":\"restarted\"}");
		await(() -> "restarted".equals(ShadowToast.getTextOfLatestToast()));
	}
}
