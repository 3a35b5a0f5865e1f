package stubs.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.device.PhoneHost;
import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone would under Robolectric (GalrebexApplication, then the
 * manifest's launcher intent) with the face service and platform stand-ins on loopback (PlatformStub's
 * port is the http and https proxy; the trust store is set in pom.xml), until the main menu
 * opens, and prints the screen reached and what it shows. Not part of the default test run:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		FaceServiceStub server = new FaceServiceStub();
		server.start();
		PlatformStub platforms = new PlatformStub().start(server);
		PlatformStub.proxy(platforms.getPort());
		try {
			PhoneHost.setUp();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity current = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			System.out.println("Started: " + current.getClass().getSimpleName());
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Intent next = shadowOf(current).getNextStartedActivity();
				if (next != null) {
					ActivityController<? extends Activity> controller = Robolectric.buildActivity(
							Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
					current = controller.setup().get();
					System.out.println("Screen reached: " + current.getClass().getSimpleName());
					print(current.getWindow().getDecorView(), "  ");
					if (current.getClass().getSimpleName().equals("FunSelectActivity")) {
						break;
					}
				}
				Thread.sleep(50);
			}
		} finally {
			PlatformStub.proxy(null);
			platforms.stop();
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \""
					+ ((TextView) view).getText() + "\"");
		} else if (!id.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
