/*
 * Tests the start, star search, couple match and status update against a FaceServiceStub server.
 * It also provides static walk helpers and small screen helpers that the history and local test
 * classes reuse. Helpers act as a user: they click a button, answer a camera or gallery request
 * through the activity's shadow, then take the next started screen. Expected text is recomputed
 * from the uploaded bytes with FaceServiceStub's static scoring methods. Recorded requests are
 * checked for path counts, parameters and TLS.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galrebex.Jobs;
import com.galrebex.common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the star search, the couple match and the status update, against the face service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * Request paths used to count and read the requests the server recorded.
	 */
	static final String SEARCH = "/search/get_match_stars/", COUPLE = "/search/couple_match/",
			STATUS = "/start_face_service/status/update.json";
	FaceServiceStub server;

	@Before
	public void setUp() throws Exception {
		server = Jobs.phoneWithServer();
	}

	@After
	public void tearDown() {
		Jobs.stopServer();
	}

	static Activity launch() throws Exception {
		// Launches by the literal package name rather than asking the application for its own.
		return Jobs.open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galrebex.ctface"));
	}

	/** From the launcher, through the start, to the main menu. */
	static Activity start() throws Exception {
		// One step from the launcher's screen reaches the main menu.
		return Jobs.next(launch());
	}

	static void popup(int button) {
		// The popup that the last button click opened is the application's latest popup window;
		// the click goes to a view inside its content.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
	}

	/** The popup's gallery: the user picks a picture. */
	static void gallery(Activity from, int face) throws Exception {
		popup(R.id.garrely);
		// Takes the pick request the popup started and answers it with RESULT_OK and a file URI.
		// Jobs.picture writes that file to the cache folder for the given face value.
		Intent pick = shadowOf(from).getNextStartedActivity();
		File file = Jobs.picture(new File(from.getCacheDir(), "gallery" + face + ".jpg"), face);
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The popup's gallery: the user picks a file that is no picture. */
	static void galleryNotAPicture(Activity from) throws Exception {
		popup(R.id.garrely);
		Intent pick = shadowOf(from).getNextStartedActivity();
		// A text file, which the app must refuse as not being a picture.
		File file = new File(from.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "购物清单".getBytes("UTF-8"));
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The star button's camera shot of a face, up to the star screen; returns that screen. */
	static Activity starSearch(Activity menu, int face) throws Exception {
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		Jobs.camera(menu, face);
		return Jobs.next(Jobs.next(menu));
	}

	/** The uploaded picture (the face the app cut out, in the file it names). */
	static byte[] sent(Activity upload) throws Exception {
		// The upload screen's EXTRA_OUTPUT extra holds the path where the cut-out face was
		// written; those bytes are what the app sent.
		return Files.readAllBytes(new File(upload.getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT)).toPath());
	}

	/** The star screen shows the best match the stand-in computed for the picture, and its info page. */
	void assertBestStar(Activity info, byte[] picture) {
		// rankStars lists star ids best first, so index 0 is the expected star. The int cast drops
		// the fraction, so 71.5 would show as 71%.
		String star = FaceServiceStub.rankStars(picture).get(0);
		assertEquals(FaceServiceStub.starName(star), text(info, R.id.star_vs_star_text));
		assertEquals((int) FaceServiceStub.starSimilarity(picture, star) + "%", text(info, R.id.star_vs_simi_text));
		assertEquals(FaceServiceStub.SYSTEM_ADDR + "/star/info/" + star + ".html",
				shadowOf((WebView) info.findViewById(R.id.starinfo_webview)).getLastLoadedUrl());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The dialog screen the caller opened: press a button and hand its answer back. */
	static void press(Activity caller, Activity dialog, int button) {
		dialog.findViewById(button).performClick();
		// Hands the result back under the dialog's own start intent, with no result data.
		shadowOf(caller).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), null);
	}

	/** Waits for the face detection the caller started (its progress dialog) to end. */
	static void detected(Dialog before) throws Exception {
		// Detection has ended once the latest dialog differs from the one captured before the
		// click and is no longer showing. This keeps an earlier, already closed dialog from
		// counting as this detection's.
		Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A couple side's camera shot of a face, until its detection ends; returns the picture file. */
	static File side(Activity select, int image, int face) throws Exception {
		// Captured before the click, for detected() to compare against.
		Dialog before = ShadowDialog.getLatestDialog();
		select.findViewById(image).performClick();
		File file = Jobs.camera(select, face);
		detected(before);
		return file;
	}

	/** From the main menu, both sides' faces and the match; returns the result screen. */
	static Activity coupleMatch(Activity menu, int gg, int mm) throws Exception {
		// The boy's side is taken before the girl's, and both detections must end before upload is
		// pressed.
		menu.findViewById(R.id.fun_select_couple_btn).performClick();
		Activity select = Jobs.next(menu);
		side(select, R.id.couple_select_img_gg_img, gg);
		side(select, R.id.couple_select_img_mm_img, mm);
		select.findViewById(R.id.couple_select_img_upload_btn).performClick();
		return Jobs.next(select);
	}

	@Test
	public void startDownloadsSettingsAndRegistersTheClientOnce() throws Exception {
		// Two starts download the settings twice, over TLS, but register the client only once. The
		// registration's phone_id is the value Common.getIMSIOrIMEI gives.
		assertTrue(start() instanceof FunSelectActivity);
		assertTrue(start() instanceof FunSelectActivity);
		assertEquals(2, server.requestCount(FaceServiceStub.SETTINGS_PATH));
		assertEquals(1, server.requestCount("/client/get_id/"));
		assertEquals(Common.getIMSIOrIMEI(RuntimeEnvironment.getApplication()), server.lastRequest("/client/get_id/").get("phone_id"));
		assertTrue(server.lastOverTls(FaceServiceStub.SETTINGS_PATH));
	}

	@Test
	public void startWithoutPhoneIdsReportsTheRefusedRegistration() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With neither id present, the start still reaches the menu, but it shows net_error and
		// the server issues no client id.
		shadowOf(phone).setSubscriberId(null); // a tablet: no SIM, no device id
		shadowOf(phone).setDeviceId(null);
		assertTrue(start() instanceof FunSelectActivity);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.clientIdsIssued());
	}

	@Test
	public void startOffersANewerVersionToDownloadOrLater() throws Exception {
		// The server offers version 1.1.0, newer than the app's, so the start shows an update
		// prompt first.
		server.setVersion("1.1.0");
		Activity welcome = launch();
		Activity prompt = Jobs.next(welcome);
		assertTrue(text(prompt, R.id.dialog_message_conntent).startsWith("发现新版本1.1.0\n"));
		assertEquals("立即下载", text(prompt, R.id.dialog_message_ok));
		// Download starts an ACTION_VIEW of the config host's download path.
		press(welcome, prompt, R.id.dialog_message_ok);
		Intent download = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://config.example" + FaceServiceStub.DOWNLOAD_PATH, download.getDataString());

		// On a second launch, choosing later skips the download and goes on to the menu.
		welcome = launch();
		prompt = Jobs.next(welcome);
		assertEquals("以后再说", text(prompt, R.id.dialog_message_cancel));
		press(welcome, prompt, R.id.dialog_message_cancel);
		assertTrue(Jobs.next(welcome) instanceof FunSelectActivity);
	}

	@Test
	public void startLogsInTheStoredUser() throws Exception {
		String id = server.addUser("sina", "u7", "小明");
		// With a stored id, idstr and platform type, the start logs in over TLS, sending idstr as
		// user_id along with the platform type.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("id", id).putString("idstr", "u7").putString("platform_type", "sina").commit();
		assertTrue(start() instanceof FunSelectActivity);
		Map<String, String> login = server.lastRequest("/start_face_service/user/login.json");
		assertEquals("u7", login.get("user_id"));
		assertEquals("sina", login.get("platform_type"));
		assertTrue(server.lastOverTls("/start_face_service/user/login.json"));
	}

	@Test
	public void starSearchFromCameraShot() throws Exception {
		Activity menu = start();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		Jobs.camera(menu, 60);
		Activity upload = Jobs.next(menu);
		Activity info = Jobs.next(upload);
		byte[] sent = sent(upload);
		// The server records pic as file, name and byte length, so a matching name and length show
		// that the app sent the whole cut-out file.
		assertEquals("file:" + new File(upload.getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT)).getName() + ":" + sent.length,
				server.lastRequest(SEARCH).get("pic"));
		assertBestStar(info, sent);
		// With no stored user, no status update is sent.
		assertEquals(0, server.requestCount(STATUS));
	}

	@Test
	public void starSearchFromGalleryUpdatesTheStoredUsersStatus() throws Exception {
		String id = server.addUser("qq", "q1", "小红");
		// Only the user id is stored. The status update after the search is sent asynchronously,
		// hence the wait, and it carries the record, the best star and its full similarity as
		// text.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("id", id).commit();
		Activity menu = start();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		gallery(menu, 30);
		Activity upload = Jobs.next(menu);
		Activity info = Jobs.next(upload);
		byte[] sent = sent(upload);
		assertBestStar(info, sent);
		Jobs.waitUntil(() -> server.requestCount(STATUS) == 1);
		Map<String, String> status = server.lastRequest(STATUS);
		String star = FaceServiceStub.rankStars(sent).get(0);
		assertEquals(id, status.get("user_uid"));
		assertEquals(info.getIntent().getStringExtra("recordId"), status.get("record_id"));
		assertEquals(star, status.get("star_id"));
		assertEquals(String.valueOf(FaceServiceStub.starSimilarity(sent, star)), status.get("similarity"));
		assertTrue(server.lastOverTls(STATUS));
	}

	@Test
	public void starSearchWithoutAFaceAsksForAnotherShot() throws Exception {
		Activity menu = start();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		// Face 0 has no face. The screen shows the not-found notice in full-width form through
		// Common.HalfToFull, offers a retake and sends no search. The retake starts the camera
		// again.
		Jobs.camera(menu, 0);
		Activity upload = Jobs.next(menu);
		View again = upload.findViewById(R.id.btn_uploading_Image);
		Jobs.waitUntil(() -> again.getVisibility() == View.VISIBLE);
		assertEquals(Common.HalfToFull(upload.getString(R.string.face_not_found_notice)), text(upload, R.id.starupload_upload_message));
		assertEquals("重新拍照", text(upload, R.id.btn_uploading_Image));
		assertEquals(0, server.requestCount(SEARCH));
		again.performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(upload).getNextStartedActivity().getAction());
	}

	@Test
	public void starSearchNetworkErrorThenRetry() throws Exception {
		Activity menu = start();
		// Stopping the platforms server cuts the app's network. After net_error and the re-upload
		// button, restarting the server and pointing the proxy at it lets the retry succeed with
		// the same file.
		Jobs.platforms.stop();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		Jobs.camera(menu, 50);
		Activity upload = Jobs.next(menu);
		View retry = upload.findViewById(R.id.btn_uploading_Image);
		Jobs.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(upload.getString(R.string.net_error), text(upload, R.id.starupload_upload_message));
		assertEquals("重新上传", text(upload, R.id.btn_uploading_Image));
		PlatformStub.proxy(Jobs.platforms.start(server).getPort());
		retry.performClick();
		assertBestStar(Jobs.next(upload), sent(upload));
	}

	@Test
	public void coupleMatch() throws Exception {
		Activity menu = start();
		menu.findViewById(R.id.fun_select_couple_btn).performClick();
		Activity select = Jobs.next(menu);
		View upload = select.findViewById(R.id.couple_select_img_upload_btn);
		upload.performClick();
		// Upload with no photos shows a toast asking for the boy's side first.
		assertEquals(select.getString(R.string.couple_select_img_gg), ShadowToast.getTextOfLatestToast());
		File gg = side(select, R.id.couple_select_img_gg_img, 40);
		// the photo stays when the popup is cancelled, or when the gallery gives no picture
		select.findViewById(R.id.couple_select_img_gg_img).performClick();
		// Cancelling the popup and then giving a non-picture from the gallery both leave the boy's
		// photo in place, so the next upload asks for the girl's side.
		popup(R.id.cancle_back);
		select.findViewById(R.id.couple_select_img_gg_btn).performClick();
		galleryNotAPicture(select);
		upload.performClick();
		assertEquals(select.getString(R.string.couple_select_img_mm), ShadowToast.getTextOfLatestToast());

		select.findViewById(R.id.couple_select_img_mm_btn).performClick();
		// A gallery picture with no face shows the no-face marker, and upload is still refused.
		gallery(select, 0);
		detected(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, select.findViewById(R.id.mm_nofindface).getVisibility());
		upload.performClick();
		assertEquals(select.getString(R.string.couple_select_img_mm), ShadowToast.getTextOfLatestToast());

		// A picture with a face, 90, hides the marker again.
		File mm = side(select, R.id.couple_select_img_mm_img, 90);
		assertEquals(View.GONE, select.findViewById(R.id.mm_nofindface).getVisibility());
		// With the network cut, upload disables the button while the match runs and enables it
		// again after the net_error toast.
		Jobs.platforms.stop();
		upload.performClick();
		assertFalse(upload.isEnabled()); // one match at a time
		Jobs.waitUntil(upload::isEnabled);
		assertEquals(select.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		PlatformStub.proxy(Jobs.platforms.start(server).getPort());
		upload.performClick();
		Activity result = Jobs.next(select);
		byte[] a = Files.readAllBytes(gg.toPath()), b = Files.readAllBytes(mm.toPath());
		// pic1 is the boy's file and pic2 the girl's. The couple similarity is shown exactly as
		// computed, with a percent sign.
		assertEquals("file:" + gg.getName() + ":" + a.length, server.lastRequest(COUPLE).get("pic1"));
		assertEquals("file:" + mm.getName() + ":" + b.length, server.lastRequest(COUPLE).get("pic2"));
		assertEquals(FaceServiceStub.coupleSimilarity(a, b) + "%", text(result, R.id.couple_vs_simi_text));
	}
}
