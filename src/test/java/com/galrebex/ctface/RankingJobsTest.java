/*
 * Tests the ranking screens against the FaceServiceStub server started by Jobs.phoneWithServer.
 * Rankings and scores are seeded through HTTP calls the test makes directly with api(). Screens
 * are reached as a user reaches them: launcher, main menu, top tab, then a star's grid cell. Each
 * test then checks the shown rows against the seeded data and against the requests the server
 * recorded. PlatformStub.proxy turns the app's network route off with null and back on with a
 * port, which lets the tests check cached rows and refresh.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galrebex.Jobs;
import com.galrebex.dao.HistoryDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.History;
import com.galrebex.data.Weibo;
import com.galrebex.image.ImageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ranking jobs against the face service stand-in: all stars, one star, scoring, join status. */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {

	/**
	 * Set before each test and read for its port and recorded requests.
	 */
	private FaceServiceStub server;

	@Before
	public void setUp() throws Exception {
		server = Jobs.phoneWithServer();
	}

	@After
	public void tearDown() {
		Jobs.stopServer();
	}

	@Test
	public void allStarsRankingShowsCachedRowsThenRefreshes() throws Exception {
		// Star 103 gets two entries and 105 gets one, so the grid lists 103 first with count 02
		// and 105 with 01. Counts are shown with two digits.
		api("/ranking/join_top/?star_id=103&username=a&search_img=s.jpg&simi=80");
		api("/ranking/join_top/?star_id=103&username=b&search_img=s.jpg&simi=70");
		api("/ranking/join_top/?star_id=105&username=c&search_img=s.jpg&simi=60");
		Activity menu = menu();
		AdapterView<?> grid = allStars(menu);
		assertRow(grid, 0, "103", "顾晓岚", "02");
		assertRow(grid, 1, "105", "叶清歌", "01");

		// These two joins raise 105 to three entries. With the proxy off, the next visit must show
		// a net_error toast and keep the earlier cached order.
		api("/ranking/join_top/?star_id=105&username=d&search_img=s.jpg&simi=90");
		api("/ranking/join_top/?star_id=105&username=e&search_img=s.jpg&simi=50");
		PlatformStub.proxy(null);
		menu.findViewById(R.id.tab_top).performClick();
		Activity top = Jobs.next(menu);
		AdapterView<?> cached = top.findViewById(R.id.top_gridview);
		Jobs.waitUntil(() -> getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		assertRow(cached, 0, "103", "顾晓岚", "02");

		// With the route restored, refresh reloads the list: 105 leads with 03, ahead of 103 with
		// 02. The offline visit never reached the server, so only two get_all_stars requests
		// exist, the first visit and the refresh.
		PlatformStub.proxy(Jobs.platforms.getPort());
		top.findViewById(R.id.refresh_button).performClick();
		Jobs.waitUntil(() -> "105".equals(text(cached, 0, R.id.all_top_id)));
		assertRow(cached, 0, "105", "叶清歌", "03");
		assertRow(cached, 1, "103", "顾晓岚", "02");
		assertEquals(View.VISIBLE, top.findViewById(R.id.refresh_button).getVisibility());
		assertEquals(2, server.requestCount("/ranking/get_all_stars/"));
	}

	@Test
	public void oneStarRankingListsItsEntriesBySimilarity() throws Exception {
		// The names are URL-encoded because they are non-ASCII text in a query string.
		api("/ranking/join_top/?star_id=104&username=" + URLEncoder.encode("小张", "UTF-8") + "&search_img=s1.jpg&simi=71.5");
		api("/ranking/join_top/?star_id=104&username=" + URLEncoder.encode("小李", "UTF-8") + "&search_img=s2.jpg&simi=88.9");
		Activity star = oneStar("陈默言");
		AdapterView<?> list = star.findViewById(R.id.star_top_listview);
		assertEquals("陈默言相似榜", ((TextView) star.findViewById(R.id.starttop_title)).getText().toString());
		// Entries are ordered by similarity, highest first. The percentage drops the fraction, so
		// 88.9 shows 88% and 71.5 shows 71%.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("小李", text(list, 0, R.id.star_top_name));
		assertEquals("88%", text(list, 0, R.id.star_top_simi));
		assertEquals("小张", text(list, 1, R.id.star_top_name));
		assertEquals("71%", text(list, 1, R.id.star_top_simi));
		assertEquals("104", server.lastRequest("/ranking/get_one_star/").get("star_id"));
	}

	@Test
	public void scoringAnEntryUpdatesCountAndAverage() throws Exception {
		Activity searched = search(menu()); // the entry's picture is that of a search
		// The seeded entry uses the picture name stored in this search's history record, so the
		// score screen can load a real user image.
		String picture = new HistoryDao(searched).fetchHistory(searched.getIntent().getStringExtra(StarInfoActivity.RECORDID)).getSearchImg();
		// The join reply is JSON; the regex keeps the digits after ranking_id, which are the new
		// entry's id.
		String rank = api("/ranking/join_top/?star_id=106&username=z&search_img=" + picture + "&simi=77").replaceAll(".*\"ranking_id\":(\\d+).*", "$1");
		api("/score/mark/?rank_id=" + rank + "&score=2");
		Activity star = oneStar("韩东野");
		AdapterView<?> list = star.findViewById(R.id.star_top_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity score = Jobs.next(star);
		assertEquals("共有1人评分", text(score, R.id.star_score_number));
		assertEquals("平均得分2.0分", text(score, R.id.star_score_average));
		ImageView user = score.findViewById(R.id.star_vs_user_img);
		// Loading is done once the user image is no longer ImageCache's shared default bitmap.
		Jobs.waitUntil(() -> ((BitmapDrawable) user.getDrawable()).getBitmap() != ImageCache.mDefaultBitmap);

		// Submitting with no rating only shows the no-choice toast, so the mark count stays at the
		// 1 seeded above.
		score.findViewById(R.id.star_score_simbit).performClick();
		assertEquals(getString(R.string.star_score_nochoice), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requestCount("/score/mark/"));

		((RatingBar) score.findViewById(R.id.star_score_rating)).setRating(5);
		assertEquals("5星，满分5星", text(score, R.id.star_score_rating_notice));
		score.findViewById(R.id.star_score_simbit).performClick();
		// Adding a score of 5 to the seeded 2 gives 2 raters and an average of (2 + 5) / 2 = 3.5.
		// The submit button then hides, and the request carries this entry's id and score 5.
		Jobs.waitUntil(() -> text(score, R.id.star_score_number).equals("共有2人评分"));
		assertEquals("平均得分3.5分", text(score, R.id.star_score_average));
		assertEquals(View.GONE, score.findViewById(R.id.star_score_simbit).getVisibility());
		assertEquals(rank, server.lastRequest("/score/mark/").get("rank_id"));
		assertEquals("5", server.lastRequest("/score/mark/").get("score"));
	}

	@Test
	public void joinedStarShowsItsRankingStatusOnALaterVisit() throws Exception {
		// The signed-in account's name is what the join sends as username.
		sinaSignedIn();
		Activity menu = menu();
		// Both searches use face 60, so they share the best star. The first screen is closed but
		// its intent is kept for the last check.
		Activity other = search(menu); // an earlier record whose best match is the same star
		other.finish();
		Activity info = search(menu);
		assertEquals(other.getIntent().getStringExtra(StarInfoActivity.STARINFOID), info.getIntent().getStringExtra(StarInfoActivity.STARINFOID));
		// The first join on this star ranks 1 of 1 and sends the signed-in name.
		join(info);
		TextView result = info.findViewById(R.id.starinfo_join_result);
		Jobs.waitUntil(() -> result.getText().toString().startsWith("第"));
		assertEquals("第1名，本榜参与总人数：1", result.getText().toString());
		assertEquals("星迷小王", server.lastRequest("/ranking/join_top/").get("username"));
		// A higher entry at 99.9 pushes this record to second place. A score of 4 is added to
		// rank_id 1, which the later status request shows is this record's entry.
		api("/ranking/join_top/?star_id=" + server.lastRequest("/ranking/join_top/").get("star_id")
				+ "&username=x&search_img=s.jpg&simi=99.9");
		api("/score/mark/?rank_id=1&score=4");
		info.finish();

		menu.findViewById(R.id.tab_history).performClick();
		Activity history = Jobs.next(menu);
		AdapterView<?> records = history.findViewById(R.id.history_listview);
		String joined = info.getIntent().getStringExtra(StarInfoActivity.RECORDID);
		// The two records' order in the list is not fixed, so the row is chosen by comparing
		// position 0's record id with the joined record.
		int row = joined.equals(((History) records.getItemAtPosition(0)).getRecordId()) ? 0 : 1;
		records.performItemClick(records.getChildAt(row), row, row);
		Activity later = Jobs.next(history);
		TextView status = later.findViewById(R.id.starinfo_join_result);
		Jobs.waitUntil(() -> status.getText().toString().startsWith("第"));
		// The status line shows place 2 of 2 and the average of 4.0 from one score, and the join
		// button is hidden.
		assertEquals("第2名，本榜参与总人数：2\n4.0分是平均分，共有1人评分", status.getText().toString());
		assertEquals(View.GONE, later.findViewById(R.id.starinfo_join_top_btn).getVisibility());
		assertEquals("1", server.lastRequest("/ranking/status/").get("rank_id"));

		// The join was this record's alone: the earlier record still offers to join.
		Activity earlier = Jobs.open(other.getIntent());
		assertEquals(View.VISIBLE, earlier.findViewById(R.id.starinfo_join_top_btn).getVisibility());
	}

	@Test
	public void leavingTheStarScreenWhileJoiningClosesTheDialogAndKeepsTheJoin() throws Exception {
		sinaSignedIn();
		Activity menu = menu();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		// Face 60, taken with the camera from the star button's popup.
		Jobs.camera(menu, 60);
		// The star screen is held as a controller so that its lifecycle can be driven by hand.
		ActivityController<? extends Activity> screen = Jobs.nextScreen(Jobs.next(menu));
		Activity info = screen.get();
		join(info);
		Dialog joining = ShadowDialog.getLatestDialog();
		assertTrue(joining.isShowing());
		// Destroying the screen mid-join closes the joining dialog. The join still completes,
		// since StarInfoDao later shows jointop_index 1 for this star and record.
		screen.pause().stop().destroy();
		assertFalse(joining.isShowing());
		StarInfoDao stars = new StarInfoDao(info);
		Jobs.waitUntil(() -> stars.fetchStarInfo(info.getIntent().getStringExtra(StarInfoActivity.STARINFOID),
				info.getIntent().getStringExtra(StarInfoActivity.RECORDID)).jointop_index == 1);
	}

	// ---- the user's way there ----

	/** The join button, and the name dialog's confirm with its first name. */
	private static void join(Activity info) throws Exception {
		// Clicks join, confirms the name dialog, then gives the dialog's result code and data back
		// to info under the intent info started for a result.
		info.findViewById(R.id.starinfo_join_top_btn).performClick();
		Activity dialog = Jobs.next(info);
		dialog.findViewById(R.id.sendname_btn).performClick();
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
				shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** The user's Sina account, signed in as 星迷小王. */
	private static void sinaSignedIn() {
		WeiboDao weibos = new WeiboDao(RuntimeEnvironment.getApplication());
		// The first stored Weibo account gets status 1 and a user name and is written back through
		// WeiboDao.
		Weibo sina = weibos.fetchWeibos().get(0);
		sina.setStatus(1);
		sina.setUserName("星迷小王");
		weibos.updateWeibo(sina);
	}

	private Activity menu() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent goes through the start; the screen after it is the main menu.
		return Jobs.next(Jobs.open(launch));
	}

	private AdapterView<?> allStars(Activity menu) throws Exception {
		menu.findViewById(R.id.tab_top).performClick();
		AdapterView<?> grid = Jobs.next(menu).findViewById(R.id.top_gridview);
		// Returns only once the adapter is set and holds 8 items, so callers read rows that have
		// loaded.
		Jobs.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
		return grid;
	}

	private Activity oneStar(String name) throws Exception {
		Activity menu = menu();
		AdapterView<?> grid = allStars(menu);
		// Searches the laid-out cells in order. A name not among them runs past the last child,
		// where getChildAt returns null.
		int i = 0;
		while (!name.equals(text(grid, i, R.id.all_top_star_name))) i++;
		grid.performItemClick(grid.getChildAt(i), i, i);
		// The grid's context is the top screen that hosts it, which starts the star screen.
		Activity star = Jobs.next((Activity) grid.getContext());
		AdapterView<?> list = star.findViewById(R.id.star_top_listview);
		Jobs.waitUntil(() -> list.getAdapter() != null);
		return star;
	}

	/** A camera shot of a face from the main menu's star button, up to the star screen. */
	private Activity search(Activity menu) throws Exception {
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		Jobs.camera(menu, 60);
		// The first next is the upload screen and the second is the star screen that the upload
		// opens.
		return Jobs.next(Jobs.next(menu));
	}

	// ---- reading the screen and the server ----

	private String api(String pathAndQuery) throws Exception {
		// Calls the server on loopback, bypassing the app, and returns the whole body decoded as
		// UTF-8. Try-with-resources closes the stream.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(AdapterView<?> list, int row, int id) {
		// The row must be a laid-out child of the list.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void assertRow(AdapterView<?> grid, int row, String id, String name, String number) {
		assertEquals(id, text(grid, row, R.id.all_top_id));
		assertEquals(name, text(grid, row, R.id.all_top_star_name));
		assertEquals(number, text(grid, row, R.id.all_top_star_number));
	}
}
