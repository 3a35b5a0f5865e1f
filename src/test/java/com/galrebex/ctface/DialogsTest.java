/*
 * Opens ConfirmDialog with intents from ConfirmDialog.createIntent and checks its texts and the
 * result code that each way of closing sets. The five-argument form carries its own button labels
 * and a type that picks the title. The three-argument form shows the standard OK and cancel
 * labels. The left button answers DIALOG_LEFT_MESSAGE, and the cancel button answers
 * DIALOG_RIGHT_MESSAGE, as the back key does on the new-version prompt.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The confirm dialog, opened with the intents the app's screens build for it. (The one-button
 * message dialog is run by the start's error dialogs in LocalJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private static Activity open(android.content.Intent intent) {
		// setup runs the dialog through create, start and resume, so its views exist before they
		// are read.
		return Robolectric.buildActivity(ConfirmDialog.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		// Reads a view's text as a String for comparison.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmDialogShowsItsTextsAndReturnsTheButtonPressed() {
		Context app = RuntimeEnvironment.getApplication();
		// the update prompt's form: its own labels, the new-version title
		Activity dialog = open(ConfirmDialog.createIntent(app, "发现新版本1.1.0", DialogCommon.NEWVERSION,
				R.string.download_rightnow, R.string.longlongago));
		// The message is shown as passed, and the NEWVERSION type picks the new-version title.
		assertEquals("发现新版本1.1.0", text(dialog, R.id.dialog_message_conntent));
		assertEquals(app.getString(R.string.dialog_new_version_label), text(dialog, R.id.dialog_message_title));
		assertEquals(app.getString(R.string.download_rightnow), text(dialog, R.id.dialog_message_ok));
		assertEquals(app.getString(R.string.longlongago), text(dialog, R.id.dialog_message_cancel));
		// The cancel button stays visible in this form.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_message_cancel).getVisibility());
		dialog.findViewById(R.id.dialog_message_ok).performClick();
		// A button press both sets the result code and finishes the dialog.
		assertTrue(dialog.isFinishing());
		assertEquals(DialogCommon.DIALOG_LEFT_MESSAGE, shadowOf(dialog).getResultCode());

		// back on the new-version prompt answers as its right button
		dialog = open(ConfirmDialog.createIntent(app, "发现新版本1.1.0", DialogCommon.NEWVERSION,
				R.string.download_rightnow, R.string.longlongago));
		// Only a key-down is dispatched, and that alone finishes the dialog.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isFinishing());
		assertEquals(DialogCommon.DIALOG_RIGHT_MESSAGE, shadowOf(dialog).getResultCode());

		// the plain form: OK and cancel, the warning title
		dialog = open(ConfirmDialog.createIntent(app, app.getString(R.string.cancel_shouquan), DialogCommon.WARN));
		// The three-argument form uses the warning title for the WARN type and the standard OK and
		// cancel labels.
		assertEquals(app.getString(R.string.cancel_shouquan), text(dialog, R.id.dialog_message_conntent));
		assertEquals(app.getString(R.string.dialog_warn_label), text(dialog, R.id.dialog_message_title));
		assertEquals(app.getString(R.string.dialog_ok), text(dialog, R.id.dialog_message_ok));
		assertEquals(app.getString(R.string.dialog_cancel), text(dialog, R.id.dialog_message_cancel));
		dialog.findViewById(R.id.dialog_message_cancel).performClick();
		assertTrue(dialog.isFinishing());
		// The cancel button answers DIALOG_RIGHT_MESSAGE, the same code that back gave above.
		assertEquals(DialogCommon.DIALOG_RIGHT_MESSAGE, shadowOf(dialog).getResultCode());
	}
}
