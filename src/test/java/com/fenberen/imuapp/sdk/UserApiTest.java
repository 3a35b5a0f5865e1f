/*
 * Runs UserApi's calls against a MusicServer started for each test, with the JVM's http proxy
 * properties set to its port so that requests reach it. setUp also clears the application's stored
 * properties and user, so each test starts signed out. tearDown removes the proxy properties and
 * stops the server. The tests cover login and key checks, feedback, favourites, sharing, follow
 * lists, access reports and the pay request that opens WebViewActivity.
 */
package com.fenberen.imuapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenberen.imuapp.activity.WebViewActivity;
import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;

import stubs.device.PhoneHost;
import stubs.music.MusicServer;

/** Each UserApi call group against the service stand-in, reached through the JVM's http proxy. */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {
	/**
	 * The key the server is built with; calls signed with another key get exId 1001 back.
	 */
	private static final String KEY = "app-key-7f3";
	private MusicServer server;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
		server = new MusicServer(KEY);
		// Plain http honours these system properties, so UserApi reaches the local server with its
		// own addresses unchanged.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Login keeps the user and the platform properties in MusicApplication statics, which
		// outlive a test, so they are reset here.
		MusicApplication.setProperties(null);
		MusicApplication.setUser(null);
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/**
	 * Signs in with the given IMSI and fixed product, source and version values, and returns the
	 * userId from the JSON reply.
	 */
	private int login(String imsi) throws Exception {
		return new JSONObject(UserApi.login(imsi, "pt7", "src3", "2.1", KEY)).getInt("userId");
	}

	@Test
	public void loginsSignedWithTheAppKeyOnly() throws Exception {
		// Login stores the user in MusicApplication; the same IMSI signed in again gives the same
		// id, and the reply's pay address is kept in the application properties.
		int user = login("460001111");
		assertEquals(user, MusicApplication.getUser().getUserId());
		assertEquals(user, login("460001111"));
		assertEquals(MusicServer.PAY_URL, MusicApplication.getProperties().getPlatformPayUrl());

		// A wrong key returns exId 1001 and leaves the signed-in user as it was.
		JSONObject bad = new JSONObject(UserApi.login("460002222", "pt7", "src3", "2.1", "wrong"));
		assertEquals("1001", bad.getString("exId"));
		assertEquals(user, MusicApplication.getUser().getUserId());

		// The six-argument login makes a different user the session user.
		int other = new JSONObject(UserApi.login("wb88", "2", "pt7", "460001111", "src3", "2.1")).getInt("userId");
		assertTrue(other != user);
		assertEquals(other, MusicApplication.getUser().getUserId());
	}

	@Test
	public void feedbackIsRecordedForTheSessionUser() throws Exception {
		int user = login("460003333");
		// Spaces and an ampersand in the title must reach the server unchanged; ProductType pt7
		// comes from the login, not from any argument.
		JSONObject ret = new JSONObject(UserApi.feedback(user, 5, 77, "20130601120000", 76,
				UserApi.FEEDBACK_ACTION_PLAYED, "460003333", "cell9", "晴天 & 雨", "周杰伦", 0, 0));
		assertEquals(1, ret.getInt("count"));
		Map<String, String> got = server.feedback.get(0);
		assertEquals("晴天 & 雨", got.get("Title"));
		assertEquals("5", got.get("Action"));
		assertEquals("0", got.get("X"));
		assertEquals("pt7", got.get("ProductType"));
	}

	@Test
	public void favouritesAddListRemove() throws Exception {
		int user = login("460004444");
		// Track 12's title Song and singer Singer here are what the second favourite's lrc line is
		// checked against below.
		UserApi.feedback(user, 5, 12, "t", 0, UserApi.FEEDBACK_ACTION_PLAYING, "i", "c", "Song", "Singer", 1.5, 2.5);
		UserApi.addToFavorite(user, 11);
		assertEquals(2, new JSONObject(UserApi.addToFavorite(user, 12)).getInt("total"));
		// A page of size 1 still reports both favourites in total, and track 11, added first,
		// heads page 1.
		JSONObject list = new JSONObject(UserApi.queryFavorite(1, 1, true));
		assertEquals(2, list.getInt("total"));
		assertEquals(11, list.getJSONArray("list").getJSONObject(0).getInt("trackId"));
		JSONObject second = new JSONObject(UserApi.queryFavorite(2, 1, true)).getJSONArray("list").getJSONObject(0);
		assertEquals("[00:00.00]Song - Singer", second.getString("lrc"));
		assertEquals(0, new JSONObject(UserApi.removeFromFavorite(user, 11)).getInt("result"));
		list = new JSONObject(UserApi.queryFavorite(1, 10, false));
		assertEquals(1, list.getInt("total"));
		assertEquals(12, list.getJSONArray("list").getJSONObject(0).getInt("trackId"));
		MusicApplication.setUser(null);
		// With no session user, the query fails with exId 401.
		assertEquals("401", new JSONObject(UserApi.queryFavorite(1, 10, false)).getString("exId"));
	}

	@Test
	public void shareIsSigned() throws Exception {
		// The content, with spaces and an ampersand, must arrive at the server as given.
		JSONObject ret = new JSONObject(UserApi.addShare(1001, "听 晴天 & 更多", 1, KEY));
		assertEquals(1, ret.getInt("shareId"));
		assertEquals("听 晴天 & 更多", server.shares.get(0).get("Content"));
		assertEquals("1001", new JSONObject(UserApi.addShare(1001, "x", 1, "wrong")).getString("exId"));
	}

	@Test
	public void callsOnTheServiceAddressesFailWhileTheyCannotBeLoaded() throws Exception {
		// With the server stopped, both calls throw MusicException, and payReq starts no activity.
		server.stop();
		assertThrows(MusicException.class, () -> UserApi.addShare(1001, "x", 1, KEY));
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		assertThrows(MusicException.class, () -> UserApi.payReq(caller, "buy", "138", "s9", "d", "p1", "cp2", "ord-1", "t", "sig"));
		assertNull(shadowOf(caller).getNextStartedActivity());
	}

	@Test
	public void followsOfThePlatform() throws Exception {
		// The third argument of follow is 1 for three entries and 2 for one; only the first kind
		// counts below, so 1001's total is 2.
		server.follow(1001, 1002, 1);
		server.follow(1001, 1003, 1);
		server.follow(1004, 1001, 1);
		server.follow(1001, 1005, 2);
		// Asking with 1, 2, 1 gives one entry, 1003, the second of 1001's two counted followees.
		JSONObject ret = new JSONObject(UserApi.getFollows(MusicServer.FOLLOWING, 1001, 1, 2, 1, KEY));
		assertEquals(2, ret.getInt("total"));
		assertEquals(1003, ret.getJSONArray("list").getJSONObject(0).getInt("userId"));
		ret = new JSONObject(UserApi.getFollows(MusicServer.FOLLOWERS, 1001, 1, 1, 10, KEY));
		assertEquals(1004, ret.getJSONArray("list").getJSONObject(0).getInt("userId"));
		// A wrong key gives an error reply carrying exId rather than a list.
		assertTrue(UserApi.getFollows(1, 1001, 1, 1, 10, "wrong").contains("exId"));
	}

	@Test
	public void accessReportNamesTheDevice() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "play");
		map.put("contentid", "77");
		UserApi.access(RuntimeEnvironment.getApplication(), map);
		// Before login the device's IMSI is reported with imsitype 2; the second call answers 2
		// reports, and the first after login answers 1.
		assertEquals(2, new JSONObject(UserApi.access(RuntimeEnvironment.getApplication(), map)).getInt("reports"));
		Map<String, String> got = server.accessReports.get(0);
		assertEquals("460001234567890", got.get("imsi"));
		assertEquals("2", got.get("imsitype"));
		assertEquals("77", got.get("contentid"));

		// Once signed in, access reports the userId in place of the IMSI, with imsitype 1 and the
		// login's product type and source.
		int user = login("460005555");
		assertEquals(1, new JSONObject(UserApi.access(RuntimeEnvironment.getApplication(), map)).getInt("reports"));
		got = server.accessReports.get(2);
		assertEquals(user + "/1/pt7/src3", got.get("imsi") + "/" + got.get("imsitype") + "/" + got.get("porttype") + "/" + got.get("chanel"));
	}

	@Test
	public void payRequestPostsTheOrderFromTheWebScreen() throws Exception {
		// payReq starts an activity whose url extra is the pay address the server publishes.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UserApi.payReq(caller, "buy", "13800000000", "s9", "晴天 彩铃", "p1", "cp2", "ord-42", "20130601", "sig");
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(MusicServer.PAY_URL, intent.getStringExtra("url"));

		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// The page comes from background work, so this polls up to 250 times at 20 ms, about 5 s,
		// running the main looper each time.
		for (int i = 0; i < 250 && shadowOf(view).getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// The page names the order, and the server has stored it with the device IMSI, the number,
		// the description and status unpaid.
		assertTrue(page, page.contains("ord-42") && page.contains("未支付"));
		Map<String, String> order = server.orders.get("ord-42");
		assertEquals("460001234567890/13800000000/晴天 彩铃/unpaid", order.get("IMSI") + "/"
				+ order.get("MobileNum") + "/" + order.get("SongDescription") + "/" + order.get("status"));
	}
}
