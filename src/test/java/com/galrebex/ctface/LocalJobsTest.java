/*
 * Runs the app's jobs without a face server, each starting from the launcher intent under
 * Robolectric after Jobs.phone() prepares the device. Small helpers launch the app, walk to the
 * main menu, read list rows once layout has run, and pull activities started for a result from an
 * activity's shadow. The tests cover the start's database and image-folder errors, the main menu's
 * buttons and picture popup, the empty history, the history limit slider, the music setting with
 * its badge, the settings links with feedback, and the phone-number form. No state is kept between
 * tests.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrebex.Jobs;
import com.umeng.fb.UMFeedbackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that need no server (issue 3), each run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

	private static Activity launch() throws Exception {
		// The package manager's launch intent for the app's own package starts whatever activity
		// the manifest marks as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Jobs.open(launch);
	}

	/** The start with no server, up to the main menu. */
	private static FunSelectActivity startToMenu() throws Exception {
		// Only the phone is prepared and no server is started, so the start takes its
		// network-error path.
		Jobs.phone();
		return (FunSelectActivity) Jobs.next(launch());
	}

	private static ShadowActivity.IntentForResult startedForResult(Activity from) throws Exception {
		// A one-element array lets the lambda store what it finds, because a lambda can capture
		// only effectively final locals.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		Jobs.waitUntil(() -> {
			// Drains the shadow's queue of started activities. Entries with a negative request
			// code are plain starts and are skipped. The loop stops at the first real request or
			// at null when the queue is empty, and the wait repeats until a request appears.
			while ((started[0] = shadowOf(from).getNextStartedActivityForResult()) != null
					&& started[0].requestCode < 0) {
				// a plain start, not a request for a result
			}
			return started[0] != null;
		});
		return started[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void clickRow(Activity a, int listId, int position) {
		// Idling the main looper first runs pending layout, so the list has children before
		// getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(listId);
		// The position is passed as both the adapter position and the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void startWithNoServerMakesImageFolderAndOpensMenu() throws Exception {
		FunSelectActivity menu = startToMenu();
		// Without a server the start ends with the net_error toast but still reaches the menu.
		assertEquals(menu.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// The start creates ailexing/images under external storage and stores its absolute path,
		// with a trailing slash, as the img_dir config value.
		File images = new File(Environment.getExternalStorageDirectory(), "ailexing/images");
		assertTrue(images.isDirectory());
		assertEquals(images.getAbsolutePath() + "/",
				new com.galrebex.dao.ConfigureDao().fetchConfigure("img_dir").getValues());
		assertEquals(menu.getString(R.string.couple_title), text(menu, R.id.fun_select_couple_btn));
	}

	@Test
	public void startShowsConfigAndImageFolderErrors() throws Exception {
		Jobs.phone();
		// the app's database cannot be made: the config error
		File db = RuntimeEnvironment.getApplication().getDatabasePath("ailexing.db");
		// A directory in the place of the database file makes the database unusable. The start
		// reports this with a dialog started for result with request code 10000, and the dialog's
		// OK sets result code 100001.
		assertTrue(db.mkdirs());
		ShadowActivity.IntentForResult shown = startedForResult(launch());
		assertEquals(10000, shown.requestCode);
		Activity dialog = Jobs.open(shown.intent);
		assertEquals(dialog.getString(R.string.create_config_dir_error),
				text(dialog, R.id.dialog_message_conntent));
		dialog.findViewById(R.id.dialog_onemessage_ok).performClick();
		assertEquals(100001, shadowOf(dialog).getResultCode());

		// storage not mounted: the image folder error
		assertTrue(db.delete());
		// With the directory removed the database error is gone, so the next launch reaches the
		// image-folder step. Unmounted storage then gives request code 10003.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shown = startedForResult(launch());
		assertEquals(10003, shown.requestCode);
		dialog = Jobs.open(shown.intent);
		assertEquals(dialog.getString(R.string.create_img_dir_error),
				text(dialog, R.id.dialog_message_conntent));
		// This error uses the one-button layout, not the two-button one, and OK finishes the
		// dialog.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_oneRelative).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_twoRelative).getVisibility());
		dialog.findViewById(R.id.dialog_onemessage_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(100001, shadowOf(dialog).getResultCode());
	}

	@Test
	public void mainMenuButtonsOpenTheirScreensAndPictureChooser() throws Exception {
		FunSelectActivity menu = startToMenu();
		// Parallel arrays: the button at index i must open the screen class at index i.
		int[] buttons = {R.id.fun_select_vote_btn, R.id.tab_top, R.id.tab_history, R.id.seting_btnid,
				R.id.fun_select_couple_btn};
		Class<?>[] screens = {VoteActivity.class, AllStarTopActivity.class, HistoryActivity.class,
				SettingActivity.class, CoupleSelectImgActivity.class};
		for (int i = 0; i < screens.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Activity screen = Jobs.next(menu);
			assertEquals(screens[i], screen.getClass());
		}

		// the star button: its popup, camera, gallery, cancel
		File images = new File(Environment.getExternalStorageDirectory(), "ailexing/images");
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		// The popup opened by the star button is read as the application's latest popup window.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.camera).performClick();
		// Choosing camera closes the popup and starts ACTION_IMAGE_CAPTURE for a result, with the
		// output file placed in the image folder.
		assertFalse(pop.isShowing());
		Intent camera = startedForResult(menu).intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(images.getAbsolutePath(), new File(out.getPath()).getParent());

		menu.findViewById(R.id.fun_select_star_btn).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.garrely).performClick();
		Intent gallery = startedForResult(menu).intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		// Earlier starts are cleared so the null check below sees only what the non-picture
		// gallery result starts, which must be nothing.
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.fun_select_star_btn).performClick();
		SearchJobsTest.galleryNotAPicture(menu);
		assertNull(shadowOf(menu).getNextStartedActivity());

		menu.findViewById(R.id.fun_select_star_btn).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Cleared again so that cancel is shown to close the popup without starting anything.
		shadowOf(menu).clearNextStartedActivities();
		pop.getContentView().findViewById(R.id.cancle_back).performClick();
		assertFalse(pop.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void historyWithNoRecordShowsEmptyLayout() throws Exception {
		FunSelectActivity menu = startToMenu();
		menu.findViewById(R.id.tab_history).performClick();
		Activity history = Jobs.next(menu);
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_no_record_layout).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.history_listview).getVisibility());
	}

	@Test
	public void historySettingStoresSliderAndReadsItBack() throws Exception {
		FunSelectActivity menu = startToMenu();
		menu.findViewById(R.id.seting_btnid).performClick();
		Activity settings = Jobs.next(menu);
		clickRow(settings, R.id.historytListview, 0);
		Activity limit = Jobs.next(settings);
		// The setting opens with label 50 at progress 30. Setting progress 10 changes the label to
		// 30.
		assertEquals("50", text(limit, R.id.text_max));
		SeekBar slider = (SeekBar) limit.findViewById(R.id.seek_progress);
		assertEquals(30, slider.getProgress());
		slider.setProgress(10);
		assertEquals("30", text(limit, R.id.text_max));
		// Back finishes the screen. The reopened setting shows 30 and progress 10, so the choice
		// was stored and read back.
		limit.findViewById(R.id.btn_back).performClick();
		assertTrue(limit.isFinishing());

		clickRow(settings, R.id.historytListview, 0);
		limit = Jobs.next(settings);
		assertEquals("30", text(limit, R.id.text_max));
		assertEquals(10, ((SeekBar) limit.findViewById(R.id.seek_progress)).getProgress());
	}

	@Test
	public void musicOnAndOffStoredReadBackAndBadgeGone() throws Exception {
		Jobs.phone();
		// Array slot for the intent the lambda captures.
		Intent[] started = new Intent[1];
		Activity welcome = launch();
		// Waits for the welcome screen to start the menu, then builds the menu from that same
		// intent with a controller, so the test can pause and resume it around the settings visit.
		Jobs.waitUntil(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		ActivityController<FunSelectActivity> menuRun =
				Robolectric.buildActivity(FunSelectActivity.class, started[0]).setup();
		FunSelectActivity menu = menuRun.get();
		// On this first run the menu shows a New! badge.
		assertEquals(View.VISIBLE, menu.badge.getVisibility());
		assertEquals("New!", menu.badge.getText().toString());

		menu.findViewById(R.id.seting_btnid).performClick();
		// The pause and later resume stand for the menu going behind settings and coming back.
		// After the music row has been clicked, the badge must be gone on resume.
		menuRun.pause();
		Activity settings = Jobs.next(menu);
		ListView list = (ListView) settings.findViewById(R.id.historytListview);
		// Row 1 is the music row; after the click its checkbox is unchecked.
		clickRow(settings, R.id.historytListview, 1);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.music_check)).isChecked());
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
		menuRun.resume();
		assertEquals(View.GONE, menu.badge.getVisibility());

		menu.findViewById(R.id.seting_btnid).performClick();
		settings = Jobs.next(menu);
		// On a second visit the stored off state is read back, and one click turns it on again.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) settings.findViewById(R.id.historytListview);
		CheckBox music = (CheckBox) list.getChildAt(1).findViewById(R.id.music_check);
		assertEquals(View.VISIBLE, music.getVisibility());
		assertFalse(music.isChecked());
		clickRow(settings, R.id.historytListview, 1);
		assertTrue(music.isChecked());
	}

	@Test
	public void settingsAboutRateTellFriendAndFeedback() throws Exception {
		FunSelectActivity menu = startToMenu();
		menu.findViewById(R.id.seting_btnid).performClick();
		Activity settings = Jobs.next(menu);

		// In setlist_two, rows 0 to 3 are rate, about, tell a friend and feedback.
		clickRow(settings, R.id.setlist_two, 0);
		// Rate starts a chooser that wraps an ACTION_VIEW of the app's market page.
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
		Intent market = rate.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galrebex.ctface", market.getDataString());

		clickRow(settings, R.id.setlist_two, 1);
		Activity about = Jobs.next(settings);
		// The about title joins the app name, a space, the version label and the number 1.0.9.
		assertEquals(about.getString(R.string.app_name) + " " + about.getString(R.string.version) + "1.0.9",
				text(about, R.id.app_name));
		assertEquals(about.getString(R.string.about_title), text(about, R.id.title_name));

		clickRow(settings, R.id.setlist_two, 2);
		// Tell a friend also wraps its intent in a chooser: a plain-text ACTION_SEND whose text is
		// the content string followed by the download address.
		Intent tell = shadowOf(settings).getNextStartedActivity();
		Intent send = tell.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(settings.getString(R.string.moreinfo_tellfriend_content)
				+ "http://service.example:9010/download/", send.getStringExtra(Intent.EXTRA_TEXT));

		clickRow(settings, R.id.setlist_two, 3);
		// Feedback is an AlertDialog whose view is an EditText. After the positive button, the
		// looper is idled so the send runs before the sent feedback is read from
		// UMFeedbackService.
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(feedback.isShowing());
		EditText box = (EditText) shadowOf(feedback).getView();
		box.setText("拍照识别很好玩");
		feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UMFeedbackService.getSentFeedback().contains("拍照识别很好玩"));
	}

	@Test
	public void telecommunicationsReturnsThePhoneNumber() throws Exception {
		// This screen is built directly rather than reached from the launcher.
		Activity screen = Robolectric.buildActivity(TelecommunicationsActivity.class).setup().get();
		assertEquals(screen.getString(R.string.dianxin_activity), text(screen, R.id.title_name));
		((EditText) screen.findViewById(R.id.activity_phone)).setText("13912345678");
		// Submit finishes the screen with RESULT_OK and returns the typed number in the phone
		// extra.
		screen.findViewById(R.id.activity_submit).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("13912345678", shadowOf(screen).getResultIntent().getStringExtra("phone"));
	}
}
