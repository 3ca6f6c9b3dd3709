/*
 * Stand-in for Android, the host that starts ServiceA: Robolectric creates the service, and this
 * pumps the main looper, printing the app's log lines and each toast's text, until standard input
 * ends; then it destroys the service.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsadex.vgate.manager.ServiceA;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

	public static void main(String[] args) {
		org.junit.runner.Result result = JUnitCore.runClasses(AndroidHost.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ServiceController<ServiceA> service = Robolectric.buildService(ServiceA.class).create();
		Thread input = new Thread(() -> {
			try {
				while (System.in.read() >= 0) {
				}
			} catch (java.io.IOException e) {
			}
		});
		input.start();
		int toasts = 0;
		while (input.isAlive()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(50);
		}
		service.destroy();
	}
}
