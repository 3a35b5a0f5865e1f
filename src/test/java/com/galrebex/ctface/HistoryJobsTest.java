/*
 * Drives the history screen after a setup that makes one star search and then one couple match
 * from the same menu, saving the texts those result screens showed. Each test opens the history
 * tab from that menu and checks its rows against the saved values. The tests also reopen each kind
 * of result screen, select and delete records, and follow the full-history prompt into the history
 * setting. Rows are found by their left label rather than by position, so the list order does not
 * matter. Every test depends on the two records made in setup and on tearDown stopping the server.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.Jobs;
import com.galrebex.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.galrebex.ctface.SearchJobsTest.press;
import static com.galrebex.ctface.SearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History of the searches made against the face service stand-in: a star search, then a couple match. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	/**
	 * String resource ids of the left labels that tell the star row from the couple row; row()
	 * resolves them to text before comparing.
	 */
	static final int STAR = R.string.star_user, COUPLE = R.string.couple_match_gg;
	Activity menu;
	/**
	 * Saved in setup from the result screens and used as expected text for history rows and
	 * reopened screens. coupleRecord is the record id extra that the couple screen was started
	 * with, so the last deletion test can reopen it.
	 */
	String star, starSimilarity, coupleSimilarity, coupleRecord;

	@Before
	public void searches() throws Exception {
		Jobs.phoneWithServer();
		menu = SearchJobsTest.start();
		Activity info = SearchJobsTest.starSearch(menu, 60);
		star = text(info, R.id.star_vs_star_text);
		starSimilarity = text(info, R.id.star_vs_simi_text);
		Activity couple = SearchJobsTest.coupleMatch(menu, 40, 90);
		coupleSimilarity = text(couple, R.id.couple_vs_simi_text);
		coupleRecord = couple.getIntent().getStringExtra("recordId");
	}

	@After
	public void tearDown() {
		Jobs.stopServer();
	}

	/**
	 * Clicks the saved menu's history tab and returns the screen that click started, so each call
	 * opens a new history activity.
	 */
	Activity history() throws Exception {
		menu.findViewById(R.id.tab_history).performClick();
		return Jobs.next(menu);
	}

	static ListView list(Activity history) {
		return (ListView) history.findViewById(R.id.history_listview);
	}

	/** The list's row of a kind, by its left label (the star search's "我", the couple's "男生"). */
	static View row(Activity history, int label) {
		// Only the list's laid-out children are scanned, not the whole adapter, so a wanted row
		// must be on screen. The first match wins, and no match ends the test with an
		// AssertionError naming the label.
		ListView list = list(history);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (cell(list.getChildAt(i), R.id.history_left_desc).equals(history.getString(label))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + history.getString(label));
	}

	static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void click(Activity history, int label) {
		View row = row(history, label);
		// getPositionForView maps the child back to its adapter position, which performItemClick
		// hands to the list's item-click listener with id 0.
		list(history).performItemClick(row, list(history).getPositionForView(row), 0);
	}

	@Test
	public void historyListsTheSearchesAndOpensEachKind() throws Exception {
		Activity history = history();
		// With two records the adapter reports 3 items, so one is subtracted; the extra item is
		// not a record.
		assertEquals(2, list(history).getAdapter().getCount() - 1);
		assertEquals(coupleSimilarity, cell(row(history, COUPLE), R.id.history_center_percent));
		assertEquals(starSimilarity, cell(row(history, STAR), R.id.history_center_percent));
		assertEquals(star, cell(row(history, STAR), R.id.history_right_desc));

		// Opening a row must show the same star and similarity that the original search showed.
		click(history, STAR);
		Activity info = Jobs.next(history);
		assertTrue(info instanceof StarInfoActivity);
		assertEquals(star, text(info, R.id.star_vs_star_text));
		assertEquals(starSimilarity, text(info, R.id.star_vs_simi_text));
		click(history, COUPLE);
		Activity couple = Jobs.next(history);
		assertTrue(couple instanceof CoupleMatchActivity);
		assertEquals(coupleSimilarity, text(couple, R.id.couple_vs_simi_text));
	}

	@Test
	public void resultScreensKeepOneShareFormWhenRecreated() throws Exception {
		Activity history = history();
		// Each kind's result screen is recreated, as on a configuration change, and must still
		// hold exactly one child in its weibo_fragment container.
		for (int kind : new int[] {STAR, COUPLE}) {
			click(history, kind);
			ActivityController<? extends Activity> screen = Jobs.nextScreen(history);
			screen.recreate();
			assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.weibo_fragment)).getChildCount());
		}
	}

	@Test
	public void historySelectionDeleteAndDeleteAll() throws Exception {
		Activity history = history();
		// A long click enters selection mode: the delete button appears and the counter reads 1.
		// In that mode a plain click toggles a row, so two clicks on the star row go 2 and then
		// back to 1, which leaves only the couple row selected.
		row(history, COUPLE).performLongClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.btn_recyle).getVisibility());
		assertEquals("1", text(history, R.id.select_match));
		click(history, STAR);
		assertEquals("2", text(history, R.id.select_match));
		click(history, STAR);
		assertEquals("1", text(history, R.id.select_match));

		history.findViewById(R.id.btn_recyle).performClick();
		Activity confirm = Jobs.next(history);
		// The confirm text includes the selected count, 1 here.
		assertEquals("确定要删除选中的1条记录吗？", text(confirm, R.id.dialog_message_conntent));
		// press clicks OK and passes the dialog's result code back to history, as the framework
		// would on return.
		press(history, confirm, R.id.dialog_message_ok);
		// The delete completes later. Waiting until the count drops from 3 to 2 (one record plus
		// the extra item) ensures the remaining row is read after the update.
		Jobs.waitUntil(() -> list(history).getAdapter().getCount() == 2);
		assertEquals(star, cell(row(history, STAR), R.id.history_right_desc));

		// Options menu item 1 is delete-all; its confirm shows the delete-all tip.
		shadowOf(history).clickMenuItem(1);
		confirm = Jobs.next(history);
		assertEquals(history.getString(R.string.history_delete_all_tip), text(confirm, R.id.dialog_message_conntent));
		press(history, confirm, R.id.dialog_message_ok);
		// Once every record is gone, the empty-record layout replaces the list.
		Jobs.waitUntil(() -> history.findViewById(R.id.history_no_record_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list(history).getVisibility());
		// a deleted record's result screen closes
		assertTrue(Jobs.open(new Intent(history, CoupleMatchActivity.class).putExtra("recordId", coupleRecord)).isFinishing());
	}

	@Test
	public void fullHistoryPromptLeadsToTheHistorySetting() throws Exception {
		// The limit is stored as it is now (2 records): the setting's seek bar starts at 20.
		Preferences.setHistorySettingMax(GalrebexApplication.mPrefs, 2);
		// The limit is 2 and two records already exist, so the menu's couple button shows the
		// full-history prompt. Its OK button, labelled for settings, opens HistorySetting.
		menu.findViewById(R.id.fun_select_couple_btn).performClick();
		Activity prompt = Jobs.next(menu);
		assertEquals(menu.getString(R.string.history_toptip), text(prompt, R.id.dialog_message_conntent));
		assertEquals("设置", text(prompt, R.id.dialog_message_ok));
		press(menu, prompt, R.id.dialog_message_ok);
		assertTrue(Jobs.next(menu) instanceof HistorySetting);

		// The same prompt also guards a new picture taken from a couple screen reached through
		// history. btnClickTakePicture is called directly with a null view.
		Activity history = history();
		click(history, COUPLE);
		CoupleMatchActivity couple = (CoupleMatchActivity) Jobs.next(history);
		couple.btnClickTakePicture(null); // its take-picture button
		prompt = Jobs.next(couple);
		assertEquals(menu.getString(R.string.history_toptip), text(prompt, R.id.dialog_message_conntent));
		press(couple, prompt, R.id.dialog_message_ok);
		assertTrue(Jobs.next(couple) instanceof HistorySetting);
	}
}
