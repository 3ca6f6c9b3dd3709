/*
 * Exercises JSart runtimes and JSartMessager topics directly, without the service.
 * createJSartThread runs a provider that registers zips and then leaves a thread in nrun until
 * quit. Two messagers bound to one topic exchange strings through the main looper.
 */
package zalmetec;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RuntimeTest extends ServiceTestBase {

	@Test
	public void runtimeRegistersWhatItCanReadAndRunsUntilQuit() throws Exception {
		List<Boolean> registered = new ArrayList<>();
		long before = running();
		JSart jsart = JSart.createJSartThread(lua -> {
			registered.add(lua.registerZip(app().getCacheDir().getAbsolutePath()));
			registered.add(lua.registerZip("/no/such.zip"));
			registered.add(lua.registerZip(new byte[] {'P', 'K', 3, 4, 0}));
			registered.add(lua.registerZip(new byte[] {'x', 'P', 'K', 3, 4}, 1, 4));
			registered.add(lua.registerZip(new byte[] {'P', 'K'}));
			registered.add(lua.registerZip(app().getAssets(), "jsm/demo.zip"));
			registered.add(lua.registerZip(app().getAssets(), "jsm/none.zip"));
			lua.setInfo("/data", "demo");
		});
		// A directory path is accepted and a missing file is not. Bytes must start with P, K, 3,
		// 4, so offset 1 length 4 of x,P,K,3,4 passes while P,K alone fails. A missing asset
		// fails.
		assertEquals(List.of(true, false, true, true, false, true, false), registered);
		await(() -> running() == before + 1);
		jsart.quit();
		await(() -> running() == before);
	}

	@Test
	public void failingProviderGivesNoRuntime() throws Exception {
		long before = running();
		// Runs on another thread so that a hang fails after 5 s; a provider that throws must give
		// null and start no runtime.
		FutureTask<JSart> create = new FutureTask<>(() -> JSart.createJSartThread(lua -> {
			throw new IllegalStateException("no zip");
		}));
		new Thread(create).start();
		assertNull(create.get(5, TimeUnit.SECONDS));
		assertEquals(before, running());
	}

	@Test
	public void messagersExchangeOnATopic() throws Exception {
		Script a = new Script("l2"), b = new Script("l2");
		assertTrue(a.messager.isReady());
		assertFalse(new Script("l2 alone").messager.isReady());
		a.messager.post("one");
		assertEquals("one", b.next());
		a.messager.post("second");
		// Neither message has been delivered yet, so "first" jumps ahead of "second".
		a.messager.postFrontOfQueue("first");
		assertEquals("first", b.next());
		assertEquals("second", b.next());
		a.messager.postDelay("late", 1000);
		// idle runs only what is due, so "late" waits until next() has moved the clock past 1000
		// ms.
		idle();
		assertTrue(b.received.isEmpty());
		assertEquals("late", b.next());
		// Closing one end closes its peer, which then reports not ready.
		b.messager.close();
		await(() -> a.closed);
		assertFalse(a.messager.isReady());
	}
}
