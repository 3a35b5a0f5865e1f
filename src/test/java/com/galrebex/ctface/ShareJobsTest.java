/*
 * Robolectric tests that walk the app from its launcher to the star or couple result screen, then
 * join a star's ranking and share results to Tencent, Sina and Renren. Each test gets a
 * FaceServiceStub and PlatformStub from Jobs in setUp and stops the server in tearDown. star() and
 * couple() reach the result screens by clicking as a user would. share() presses the share button
 * and matches the new toasts in order. row() reads the stored account back through WeiboDao, so
 * token refreshes and status changes can be checked against PlatformStub.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.Jobs;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.platform.PlatformStub.*;

/** Joining a star's ranking under a bound account, and sharing the star and couple results. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * Toast texts the share flow shows for a repeated text, a success on each platform, and an
	 * expired token; share() compares them in the order given.
	 */
	static final String SAME = "不能重复发送相同的内容", QQ_OK = "腾讯微博分享成功", SINA_OK = "新浪微博分享成功",
			RENREN_OK = "人人网分享成功", EXPIRED = "授权已过期，请到设置中重新授权";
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
	public void joiningAStarsRankingUnderABoundName() throws Exception {
		// With no account bound yet, the first join click shows the authorization tip and starts
		// the settings screen instead of joining.
		Activity a = star().get();
		View join = a.findViewById(R.id.starinfo_join_top_btn);
		join.performClick();
		assertEquals(a.getString(R.string.authorization_tip), ShadowToast.getTextOfLatestToast());
		ActivityController<? extends Activity> settings = Jobs.nextScreen(a);
		assertTrue(settings.get() instanceof SettingActivity);
		// Binding Sina and then Tencent gives the name picker two rows later: the Tencent name at
		// row 0 and the Sina user name at row 1.
		Jobs.signIn(settings, R.id.sina_btn);
		Jobs.signIn(settings, R.id.qq_btn);
		settings.get().findViewById(R.id.btn_back).performClick();

		join.performClick();
		// The join click now starts the name picker for a result; the test opens it itself and
		// later hands its result back with receiveResult, because the activities are driven one by
		// one.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity dialog = Jobs.open(ask);
		ListView names = dialog.findViewById(R.id.username_list);
		assertEquals(2, names.getChildCount());
		assertEquals("小雨", text(names.getChildAt(0), R.id.user_list_name));
		assertEquals(userName(SINA), text(names.getChildAt(1), R.id.user_list_name));
		// Row 1 is the Sina name, which must come back as the username of the join_top request.
		names.performItemClick(names.getChildAt(1), 1, 1);
		dialog.findViewById(R.id.sendname_btn).performClick();
		shadowOf(a).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		TextView result = a.findViewById(R.id.starinfo_join_result);
		// The join answer arrives asynchronously, so the test waits until the result line starts
		// with the rank prefix before comparing the full text.
		Jobs.waitUntil(() -> result.getText().toString().startsWith("第"));
		assertEquals("第1名，本榜参与总人数：1", result.getText().toString());
		assertEquals(View.GONE, join.getVisibility());
		assertEquals(userName(SINA), face.lastRequest("/ranking/join_top/").get("username"));

		// The next visit asks for the status of the stored ranking entry instead of offering to join.
		a.finish();
		// A fresh activity from the same intent must show the stored entry's status, with rank_id
		// 1 and the same star_id as the join, and no join button.
		Activity later = Jobs.open(a.getIntent());
		TextView status = later.findViewById(R.id.starinfo_join_result);
		Jobs.waitUntil(() -> status.getText().toString().startsWith("第"));
		assertEquals("第1名，本榜参与总人数：1", status.getText().toString());
		assertEquals(View.GONE, later.findViewById(R.id.starinfo_join_top_btn).getVisibility());
		assertEquals("1", face.lastRequest("/ranking/status/").get("rank_id"));
		assertEquals(face.lastRequest("/ranking/join_top/").get("star_id"), face.lastRequest("/ranking/status/").get("star_id"));
	}

	@Test
	public void sharingTheStarResultToTencent() throws Exception {
		ActivityController<? extends Activity> info = star();
		Activity a = info.get();
		Jobs.signIn(info, R.id.button_tencent);
		// The editable description starts with a sentence built from the shown star name and
		// similarity text, so it is read from the screen rather than fixed.
		String star = text(a, R.id.star_vs_star_text), text = text(a, R.id.starinfo_fun_desc);
		assertTrue(text, text.startsWith("我和@" + star + "的相似度竟然有" + text(a, R.id.star_vs_simi_text) + "！"));
		share(a, QQ_OK);
		Share s = platforms.lastShare(TENCENT);
		assertEquals(text, s.text);
		// The shared picture must have the pixel size of the star_info_vs view.
		assertPicture(a.findViewById(R.id.star_info_vs), s.picture);

		// Sharing the same text again is refused with the duplicate toast, and the picture count
		// stays at 1, so a refused share adds no picture.
		share(a, SAME);
		assertEquals(1, platforms.sharedPictures().size());

		// An expired token is refreshed and stored; the next share goes through with it.
		Weibo old = row(TENCENT);
		// The token is expired in PlatformStub; after the EXPIRED toast, the stored row must hold
		// a different token that the platform accepts.
		platforms.expire(old.getToken());
		// New text is typed first so the retry is not refused as a duplicate.
		type(a, "再来一次");
		share(a, EXPIRED);
		Weibo now = row(TENCENT);
		assertNotEquals(old.getToken(), now.getToken());
		assertTrue(platforms.tokenValid(now.getToken()));
		share(a, QQ_OK);
		assertEquals("再来一次", platforms.lastShare(TENCENT).text);
		assertEquals(2, platforms.sharedPictures().size());
	}

	@Test
	public void sharingTheCoupleResultToAllThreeAtOnce() throws Exception {
		ActivityController<? extends Activity> match = couple();
		Activity a = match.get();
		// Each checkbox binds one platform through the sign-in page while the couple result stays
		// the host.
		for (int box : new int[] {R.id.button_sina, R.id.button_tencent, R.id.button_renren}) {
			Jobs.signIn(match, box);
		}
		String text = text(a, R.id.starinfo_fun_desc);
		assertTrue(text, text.startsWith("我们的夫妻相指数高达" + text(a, R.id.couple_vs_simi_text) + "，"));
		// One press shares to all three; the toasts arrive in the order Tencent, Sina, Renren.
		share(a, QQ_OK, SINA_OK, RENREN_OK);
		List<Share> all = platforms.sharedPictures();
		assertEquals(3, all.size());
		for (Share s : all) {
			assertEquals(text, s.text);
			// Every platform gets the same text and the same picture bytes as the first share.
			assertArrayEquals(all.get(0).picture, s.picture);
		}
		assertPicture(a.findViewById(R.id.couple_result_content), all.get(0).picture);

		// Again with Sina's token expired: Tencent refuses the same text, Sina asks to sign in again.
		platforms.expire(row(SINA).getToken());
		// Tencent refuses the repeated text, Sina reports the expired token, and Renren succeeds,
		// so only one picture is added: 3 + 1 = 4.
		share(a, SAME, EXPIRED, RENREN_OK);
		assertEquals(4, platforms.sharedPictures().size());
		// peek leaves the started sign-in intent queued; its URL asks the platform for a token
		// response.
		Intent page = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertTrue(page.getStringExtra("url").contains("response_type=token"));
		assertEquals(Activity.RESULT_OK, Jobs.signInPage(match));
		Weibo sina = row(SINA);
		// After signing in again, the Sina row has status 1 and a valid token.
		assertEquals(1, sina.getStatus());
		assertTrue(platforms.tokenValid(sina.getToken()));
	}

	@Test
	public void shareChecksAndTheCharacterCounter() throws Exception {
		ActivityController<? extends Activity> info = star();
		Activity a = info.get();
		// The counter shows 140 minus the length of the default description.
		assertEquals(String.valueOf(140 - text(a, R.id.starinfo_fun_desc).length()), text(a, R.id.chars_text));
		a.findViewById(R.id.share_btn).performClick();
		assertEquals("请至少选择一个分享平台", ShadowToast.getTextOfLatestToast());

		Jobs.signIn(info, R.id.button_renren);
		// Two spaces count as two characters (140 - 2 = 138), yet sharing refuses the text as
		// empty.
		type(a, "  ");
		assertEquals("138", text(a, R.id.chars_text));
		a.findViewById(R.id.share_btn).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		// 140 copies of one character; adding "!" gives 141, so the counter reads -1 and sharing
		// is refused as over by one.
		String max = new String(new char[140]).replace('\0', '像');
		type(a, max + "!");
		assertEquals("-1", text(a, R.id.chars_text));
		a.findViewById(R.id.share_btn).performClick();
		assertEquals("已超出1字", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts reached a platform.
		assertTrue(platforms.sharedPictures().isEmpty());

		// Exactly 140 characters gives a counter of 0 and is shared unchanged.
		type(a, max);
		assertEquals("0", text(a, R.id.chars_text));
		share(a, RENREN_OK);
		assertEquals(max, platforms.lastShare(RENREN).text);
	}

	// ---- the user's way there ----

	static Activity menu() throws Exception {
		// Opens the launcher activity and follows it to the next screen it starts, which the other
		// helpers use as the main menu.
		return Jobs.next(Jobs.open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galrebex.ctface")));
	}

	/** A camera shot of a face from the main menu's star button, up to the star result. */
	static ActivityController<? extends Activity> star() throws Exception {
		Activity menu = menu();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		// Jobs.camera answers the camera request started by the star button; the screen after the
		// menu leads to the result screen, returned as a controller so tests can sign in through
		// it.
		Jobs.camera(menu, 60);
		return Jobs.nextScreen(Jobs.next(menu));
	}

	/** Both sides' camera shots from the main menu's couple button, up to the couple result. */
	static ActivityController<? extends Activity> couple() throws Exception {
		Activity menu = menu();
		menu.findViewById(R.id.fun_select_couple_btn).performClick();
		Activity select = Jobs.next(menu);
		for (int side : new int[] {R.id.couple_select_img_gg_img, R.id.couple_select_img_mm_img}) {
			// The latest dialog is remembered so the wait can tell that a new dialog appeared for
			// this side and has closed before the next side is clicked.
			Dialog before = ShadowDialog.getLatestDialog();
			select.findViewById(side).performClick();
			// The two sides get different camera arguments so the two pictures differ.
			Jobs.camera(select, side == R.id.couple_select_img_gg_img ? 40 : 90);
			Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		}
		select.findViewById(R.id.couple_select_img_upload_btn).performClick();
		return Jobs.nextScreen(select);
	}

	/** Clicks share with the platforms answering at once, then sees one toast for each platform,
	 *  in order, and the progress dialog shown and gone. */
	void share(Activity a, String... toasts) throws Exception {
		// The application's toast list is live, so new toasts are counted from its size before the
		// click; with no expected toasts the wait ends at once.
		List<Toast> shown = shadowOf(a.getApplication()).getShownToasts();
		int before = shown.size();
		a.findViewById(R.id.share_btn).performClick();
		Jobs.waitUntil(() -> shown.size() >= before + toasts.length);
		for (int i = 0; i < toasts.length; i++) {
			// The text of each toast is read from the field its shadow recorded.
			assertEquals(toasts[i], ReflectionHelpers.getField(Shadow.extract(shown.get(before + i)), "text"));
		}
		// The last dialog must be the progress dialog, already dismissed, so sharing had finished
		// when the checks ran.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Overwrites the share text field, which also updates the character counter.
	 */
	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.starinfo_fun_desc)).setText(text);
	}

	/** The shared picture is a JPEG of the result view as it shows. */
	static void assertPicture(View shown, byte[] picture) {
		// Decodes the bytes and checks that the size matches the view as laid out.
		Bitmap b = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		assertEquals(shown.getWidth(), b.getWidth());
		assertEquals(shown.getHeight(), b.getHeight());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Weibo row(String platform) {
		// A new WeiboDao on each call, so the row is read as stored at that moment.
		return new WeiboDao(RuntimeEnvironment.getApplication()).fetchWeibo(platform);
	}
}
