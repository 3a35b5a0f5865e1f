package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Stand-in for Umeng's feedback SDK (a feedback service, not rebuilt): the feedback screen is a plain
 * dialog with a text box; what is sent is kept in memory, nothing leaves the phone.
 */
public class UMFeedbackService {

	private static NotificationType sNotificationType;
	private static final java.util.List<String> SENT = new java.util.ArrayList<String>();

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		sNotificationType = type;
	}

	public static void openUmengFeedbackSDK(final Context context) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle("Feedback").setView(input)
				.setPositiveButton("Send", (dialog, which) -> {
					synchronized (SENT) {
						SENT.add(input.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public static java.util.List<String> getSentFeedback() {
		synchronized (SENT) {
			return new java.util.ArrayList<String>(SENT);
		}
	}
}
