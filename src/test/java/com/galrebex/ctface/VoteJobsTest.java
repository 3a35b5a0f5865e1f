/*
 * Robolectric test of the votes screen, reached from the main menu, with FaceServiceStub
 * answering. otherUserVotes() sends a raw vote request to the stub, so counts change outside the
 * app. The test checks the shown counts, the no-choice toast, a two-choice submission with a
 * comment, cached counts with PlatformStub.proxy cleared, and a refresh once it is set again.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import stubs.face.FaceServiceStub;
import stubs.platform.PlatformStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The votes job against the face service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoteJobsTest {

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
	public void votesShowCachedThenRefreshedCountsAndSendChoicesWithComment() throws Exception {
		// One outside vote for id 3 before the app opens; rows are 0-based and ids 1-based, so row
		// 2 shows 1 vote.
		otherUserVotes("3");
		Activity menu = Jobs.next(Jobs.open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galrebex.ctface")));
		Activity vote = open(menu);
		ListView list = vote.findViewById(R.id.jionvote_listview);
		Jobs.waitUntil(() -> list.getChildCount() == 6);
		assertEquals("分享到更多平台", text(list, 2, R.id.vote_listtitle));
		assertEquals("票数：1", text(list, 2, R.id.vote_listcount));

		vote.findViewById(R.id.vote_submit).performClick();
		assertEquals("请先选择投票项", ShadowToast.getTextOfLatestToast());
		// The empty submit sends nothing; the only send_vote request so far is the outside one.
		assertEquals(1, server.requestCount("/vote/send_vote/"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(4), 4, 4);
		// a recycled row shows its own vote's choice
		Adapter votes = list.getAdapter();
		// Row 1's view, given to getView for position 0, shows unchecked, and for position 1
		// checked, so the checkbox follows the position, not the view.
		assertFalse(((CheckBox) votes.getView(0, list.getChildAt(1), list).findViewById(R.id.vote_listcheckbox)).isChecked());
		assertTrue(((CheckBox) votes.getView(1, list.getChildAt(1), list).findViewById(R.id.vote_listcheckbox)).isChecked());
		((EditText) vote.findViewById(R.id.vote_comnent)).setText("夜间 也要&更多=好");
		vote.findViewById(R.id.vote_submit).performClick();
		Jobs.waitUntil(() -> "投票成功，谢谢参与！".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.waitUntil(() -> text(list, 4, R.id.vote_listcount).equals("票数：1"));
		assertEquals("票数：1", text(list, 1, R.id.vote_listcount));
		assertEquals("票数：0", text(list, 0, R.id.vote_listcount));
		// Rows 1 and 4 are ids 2 and 5, sent joined by $ in either order.
		assertTrue(Arrays.asList("2$5", "5$2").contains(server.lastRequest("/vote/send_vote/").get("vote_id")));
		assertEquals("夜间 也要&更多=好", server.lastRequest("/vote/send_vote/").get("suggestion"));
		vote.finish();

		otherUserVotes("2");
		// A second outside vote for id 2 is made; with the proxy cleared the screen's fetch fails,
		// it shows the network toast, keeps the counts from the last visit and disables submit.
		PlatformStub.proxy(null);
		Activity again = open(menu);
		ListView cached = again.findViewById(R.id.jionvote_listview);
		Jobs.waitUntil(() -> "网络连接失败，请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("票数：1", text(cached, 1, R.id.vote_listcount));
		assertFalse(again.findViewById(R.id.vote_submit).isEnabled());

		// With the proxy back on the platform port, refresh fetches the new count of 2 for id 2
		// and enables submit.
		PlatformStub.proxy(Jobs.platforms.getPort());
		again.findViewById(R.id.refresh_button).performClick();
		Jobs.waitUntil(() -> text(cached, 1, R.id.vote_listcount).equals("票数：2"));
		assertTrue(again.findViewById(R.id.vote_submit).isEnabled());
	}

	private static Activity open(Activity menu) throws Exception {
		menu.findViewById(R.id.fun_select_vote_btn).performClick();
		return Jobs.next(menu);
	}

	private void otherUserVotes(String ids) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort()
				+ "/vote/send_vote/?period_num=1&vote_id=" + ids).openStream()) {
			// Reading the whole body makes the vote request finish before the test goes on.
			in.readAllBytes();
		}
	}

	private static String text(ListView list, int row, int id) {
		// getChildAt indexes the visible children, which here match the list positions.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
