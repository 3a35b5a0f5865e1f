/*
 * Robolectric tests for binding and unbinding Sina, Tencent and Renren accounts from the settings
 * screen and from the share panel. signIn() clicks a control, opens the WebViewActivity it starts,
 * hands that page's WebViewClient the redirect PlatformStub produces, waits for the page to
 * finish, and delivers the page's result to the host while pausing and resuming it. Tests then
 * check the stored WeiboDao row, the register and login requests FaceServiceStub recorded, and the
 * account kept in GalrebexApplication.mPrefs.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.galrebex.Jobs;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.platform.PlatformStub.*;

/** Binding and unbinding the Sina, Tencent and Renren accounts. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Path prefix shared by the register.json and login.json requests.
	 */
	private static final String USERS = "/start_face_service/user/";
	FaceServiceStub face;
	PlatformStub platforms;

	@Before
	public void setUp() throws Exception {
		face = Jobs.phoneWithServer();
		platforms = Jobs.platforms;
	}

	@After
	public void tearDown() {
		Jobs.stopServer();
	}

	@Test
	public void bindingEachAccountFromSettingsRegistersTheUser() throws Exception {
		ActivityController<SettingActivity> settings = settings();
		// Each case holds the platform, its settings button and the expected user name; Tencent's
		// expected name is a fixed literal, not userName(TENCENT).
		Object[][] cases = {{SINA, R.id.sina_btn, userName(SINA)}, {TENCENT, R.id.qq_btn, "小雨"}, {RENREN, R.id.renren_btn, userName(RENREN)}};
		for (Object[] c : cases) {
			String p = (String) c[0];
			assertEquals(Activity.RESULT_OK, signIn(settings, (Integer) c[1], null));
			// A bound account's button label switches to the cancel-authorization text.
			assertEquals("取消授权", SearchJobsTest.text(settings.get(), (Integer) c[1]));
			Weibo w = row(p);
			assertEquals(1, w.getStatus());
			assertEquals(c[2], w.getUserName());
			assertEquals(userId(p), w.getUserId());
			assertTrue(platforms.tokenValid(w.getToken()));
			Map<String, String> sent = face.lastRequest(USERS + "register.json");
			assertEquals(userId(p), sent.get("user_id"));
			assertEquals(c[2], sent.get("user_name"));
			assertEquals(p, sent.get("platform_type"));
			// Registration must have reached the service over TLS.
			assertTrue(face.lastOverTls(USERS + "register.json"));
		}
		// After all three bindings, the prefs hold the last one, Renren: the id
		// FaceServiceStub.addUser gives for that user, its platform user id and its platform type.
		assertEquals(face.addUser(RENREN, userId(RENREN), userName(RENREN)), GalrebexApplication.mPrefs.getString("id", ""));
		assertEquals(userId(RENREN), GalrebexApplication.mPrefs.getString("idstr", ""));
		assertEquals(RENREN, GalrebexApplication.mPrefs.getString("platform_type", ""));
		// Binding registers but never logs in; the next app start sends exactly one login for the
		// stored Renren account.
		assertEquals(0, face.requestCount(USERS + "login.json"));

		assertTrue(SearchJobsTest.start() instanceof FunSelectActivity);
		assertEquals(1, face.requestCount(USERS + "login.json"));
		assertEquals(userId(RENREN), face.lastRequest(USERS + "login.json").get("user_id"));
		assertEquals(RENREN, face.lastRequest(USERS + "login.json").get("platform_type"));
	}

	@Test
	public void checkingAnUnboundAccountInTheSharePanelBindsIt() throws Exception {
		Activity menu = SearchJobsTest.start();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		Jobs.camera(menu, 60);
		ActivityController<StarInfoActivity> info = next(Jobs.next(menu), StarInfoActivity.class);

		assertEquals(Activity.RESULT_OK, signIn(info, R.id.button_tencent, null));
		// Signing in from the share panel leaves only the clicked platform's checkbox checked.
		assertTrue(((CheckBox) info.get().findViewById(R.id.button_tencent)).isChecked());
		assertFalse(((CheckBox) info.get().findViewById(R.id.button_sina)).isChecked());
		Weibo w = row(TENCENT);
		assertEquals(1, w.getStatus());
		// The Tencent row keeps the platform user id as its openid and a non-empty openkey as well
		// as the token.
		assertEquals(userId(TENCENT), w.getOpenid());
		assertTrue(w.getOpenkey().length() > 0);
		assertTrue(platforms.tokenValid(w.getToken()));
		assertEquals("小雨", face.lastRequest(USERS + "register.json").get("user_name"));
		assertEquals(TENCENT, GalrebexApplication.mPrefs.getString("platform_type", ""));
	}

	@Test
	public void unbindingThroughTheConfirmDialog() throws Exception {
		ActivityController<SettingActivity> settings = settings();
		assertEquals(Activity.RESULT_OK, signIn(settings, R.id.sina_btn, null));
		Activity s = settings.get();
		s.findViewById(R.id.sina_btn).performClick();
		// Clicking a bound button starts a confirm dialog for a result; the test opens it and
		// returns its result by hand.
		Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
		Activity dialog = Jobs.open(ask);
		assertEquals("确定要取消授权吗？", SearchJobsTest.text(dialog, R.id.dialog_message_conntent));
		dialog.findViewById(R.id.dialog_message_ok).performClick();
		shadowOf(s).receiveResult(ask, shadowOf(dialog).getResultCode(), null);

		// Confirming sets the row's status to 0 and the label back to the authorize text.
		assertEquals(0, row(SINA).getStatus());
		assertEquals("授权", SearchJobsTest.text(s, R.id.sina_btn));
		// Signing in again with a code the platform did not give fails and leaves it unbound.
		assertEquals(Activity.RESULT_CANCELED, signIn(settings, R.id.sina_btn, "http://sns.whalecloud.com/sina2/callback?code=made-up"));
		// The failed exchange shows the network error toast and the result is RESULT_CANCELED.
		assertEquals(s.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, row(SINA).getStatus());
		assertEquals("授权", SearchJobsTest.text(s, R.id.sina_btn));
	}

	/** The main menu's settings button, from the start. */
	private static ActivityController<SettingActivity> settings() throws Exception {
		Activity menu = SearchJobsTest.start();
		menu.findViewById(R.id.seting_btnid).performClick();
		return next(menu, SettingActivity.class);
	}

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
		Intent[] to = new Intent[1];
		// getNextStartedActivity removes the intent from the queue; the array lets the lambda
		// store it, since a lambda can only capture effectively final locals.
		Jobs.waitUntil(() -> (to[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), to[0].getComponent().getClassName());
		// The started intent must name the expected class before it is built and driven through
		// setup().
		return Robolectric.buildActivity(type, to[0]).setup();
	}

	/** Clicks control, which opens the sign-in page; the user signs in there (the platform's page
	 *  redirects, or to redirect when given); returns to host with the page's result code. */
	private int signIn(ActivityController<?> host, int control, String redirect) throws Exception {
		Activity a = host.get();
		a.findViewById(control).performClick();
		Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).clearNextStartedActivities(); // the page is opened here, so no later next() takes it
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The host is paused and stopped while the page is in front and restarted afterwards, the
		// lifecycle it would see on a device.
		host.pause().stop();
		Activity signIn = Jobs.open(page);
		WebView web = (WebView) signIn.findViewById(R.id.webview);
		// PlatformStub.authorize turns the URL the page loaded into the redirect the platform
		// would send after sign-in.
		String to = redirect != null ? redirect : platforms.authorize(shadowOf(web).getLastLoadedUrl());
		// Calls the page's WebViewClient directly, as the WebView would when it is about to follow
		// that redirect.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, to);
		Jobs.waitUntil(signIn::isFinishing);
		shadowOf(a).receiveResult(page, shadowOf(signIn).getResultCode(), null);
		host.restart().resume();
		return shadowOf(signIn).getResultCode();
	}

	private static Weibo row(String platform) {
		return new WeiboDao(RuntimeEnvironment.getApplication()).fetchWeibo(platform);
	}
}
