/*
 * Gives each test a fresh ServiceA built by Robolectric, plus the means to drive it: UDP packets
 * to its listener, connectivity changes, and Script ends on its topics. await is the one way tests
 * wait, pumping the main looper and the clock while real threads run. stop runs after each test,
 * destroying the service and closing every topic and Script.
 */
package zalmetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melsadex.vgate.manager.ServiceA;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts ServiceA as Android does, plays the script side of a topic, and sends UDP packets. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	protected ServiceController<ServiceA> controller;
	protected ServiceA service;
	/**
	 * Every Script made during the test, so that stop can close each one.
	 */
	private final List<Script> scripts = new ArrayList<>();

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected File privateDir() {
		// The service's private directory; tests place module and upgrade files under it and check
		// them there.
		return app().getDir("16208a1b-bfda-4cb3-869c-f74678784f59", 0);
	}

	/** How many runtimes are running: threads blocked in JSart.run. */
	protected static long running() {
		// Counts every thread in the JVM whose top frame is a method named nrun; threads with an
		// empty stack are skipped.
		return Thread.getAllStackTraces().values().stream().filter(stack -> stack.length > 0
				&& stack[0].getMethodName().equals("nrun")).count();
	}

	protected ServiceA start() throws Exception {
		// create() runs onCreate only, which is all these tests need to bring the service up.
		controller = Robolectric.buildService(ServiceA.class).create();
		service = controller.get();
		return service;
	}

	@After
	public void stop() {
		// Null when the test has already destroyed the service itself.
		if (controller != null)
			controller.destroy();
		// closing an endpoint closes the others on its topic, so no test leaves one to the next
		for (String topic : new String[] {"Module:demo", "Module:m", "upgrade", "remoteEvent"})
			JSartMessager.bind(topic, null).close();
		for (Script s : scripts)
			s.messager.close();
	}

	protected void setOnline(boolean online) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online is a connected mobile network; offline is no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast makes the service's receivers read the new state, and idle delivers it.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		if (!online)
			Thread.sleep(100); // the UDP thread ends a moment after its socket is closed
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, running the main looper and moving the clock meanwhile. */
	protected static void await(BooleanSupplier condition) throws Exception {
		// Gives up after 10 s with "timed out". Each round advances the Robolectric clock by 10
		// ms, firing delayed posts, and sleeps 10 ms so UDP and runtime threads get real time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	protected static void udp(String json) throws Exception {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			// Loopback port 31753 is where the service's UDP listener receives packets in these
			// tests.
			s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 31753));
		}
	}

	/** The script side of a topic. */
	protected class Script implements JSartMessager.Callback {
		/**
		 * A thread-safe queue of messages in arrival order; next() takes from the head.
		 */
		public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * volatile so that await's polling sees a change made on another thread.
		 */
		public volatile boolean closed = false;
		public final JSartMessager messager;

		public Script(String topic) {
			// Binding makes this the callback for the topic; the endpoint is ready only once
			// another end is bound to the same topic.
			messager = JSartMessager.bind(topic, this);
			scripts.add(this);
		}

		@Override
		public void onMessage(String msg) {
			received.add(msg);
		}

		@Override
		public void onClosed() {
			closed = true;
		}

		public String next() throws Exception {
			await(() -> !received.isEmpty());
			return received.poll();
		}
	}
}
