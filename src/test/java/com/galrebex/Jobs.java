package com.galrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.galrebex.ctface.R;
import com.galrebex.ctface.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.device.PhoneHost;
import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the phone's host part, the face service stand-in reached through the
 * JVM's proxy settings, and waiting for the app's background work as a user would.
 */
public class Jobs {

	public static FaceServiceStub server;
	public static PlatformStub platforms;

	/** The phone's host part, with no server reachable. */
	public static void phone() {
		PhoneHost.setUp();
	}

	/** The phone's host part and the face service and platform stand-ins on loopback, behind one
	 *  front (PlatformStub's port) for http and https. */
	public static FaceServiceStub phoneWithServer() throws Exception {
		PhoneHost.setUp();
		server = new FaceServiceStub();
		server.start();
		platforms = new PlatformStub().start(server);
		PlatformStub.proxy(platforms.getPort());
		return server;
	}

	public static void stopServer() {
		PlatformStub.proxy(null);
		if (platforms != null) {
			platforms.stop();
			platforms = null;
		}
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Lets the main looper and background threads run until the condition holds (30 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one, and opens it. */
	public static Activity next(Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(started[0]);
	}

	/** Opens the screen an intent names, as the system would. */
	public static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Like next, but returns the opened screen's controller (to pause and resume it). */
	public static ActivityController<? extends Activity> nextScreen(Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(
				Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup();
	}

	/** The picture popup's camera: the camera writes the picture (see picture) where it is told
	 *  and returns RESULT_OK; returns that file. */
	public static File camera(Activity from, int face) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.camera).performClick();
		Intent shot = shadowOf(from).getNextStartedActivity();
		File file = picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), face);
		shadowOf(from).receiveResult(shot, Activity.RESULT_OK, null);
		return file;
	}

	/** A 200x200 white JPEG; with face > 0, a dark 80x80 square at (face, face). */
	public static File picture(File file, int face) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		for (int x = face; face > 0 && x < face + 80; x++) {
			for (int y = face; y < face + 80; y++) {
				b.setPixel(x, y, Color.rgb(60, 40, 30));
			}
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Clicks control, which opens the sign-in page, and signs in there (signInPage). */
	public static int signIn(ActivityController<?> host, int control) throws Exception {
		host.get().findViewById(control).performClick();
		return signInPage(host);
	}

	/** The sign-in page host asked for: the user signs in (the platform's page redirects to the
	 *  app's address, handed to the page's WebViewClient); returns to host with the page's result code. */
	public static int signInPage(ActivityController<?> host) throws Exception {
		Activity a = host.get();
		Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).clearNextStartedActivities(); // the page is opened here, so no later next() takes it
		if (!WebViewActivity.class.getName().equals(page.getComponent().getClassName())) {
			throw new AssertionError("not the sign-in page: " + page);
		}
		host.pause().stop();
		Activity signIn = open(page);
		WebView web = (WebView) signIn.findViewById(R.id.webview);
		String to = platforms.authorize(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, to);
		waitUntil(signIn::isFinishing);
		shadowOf(a).receiveResult(page, shadowOf(signIn).getResultCode(), null);
		host.restart().resume();
		return shadowOf(signIn).getResultCode();
	}
}
