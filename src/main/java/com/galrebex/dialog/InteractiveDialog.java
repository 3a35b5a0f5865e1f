/*
 * Shows a one-button notice with an icon, a title and a message. It reuses the two-button dialog's
 * layout but hides the two-button row and shows the single-button row. createIntent stores the
 * text under SMESSAGE and the type under ITYPE. init reads them back, picks the icon and title,
 * and wires the OK button to return DIALOG_LEFT_MESSAGE.
 */
package com.galrebex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrebex.ctface.R;

/**
 * 信息提示对话框，用于弹出显示出友好的信息提示
 */
public class InteractiveDialog extends Activity {
	/**
	 * Read with getInt from IMESSAGE, which createIntent never sets, so it stays 0 unless the
	 * caller adds that extra itself; it is used only when sMessage is null.
	 */
	private int iMessage;
	private String sMessage = null;
	private int iType;

	public static Intent createIntent(Context context, String msg, int type) {
		Intent intent = new Intent(context, InteractiveDialog.class);
		Bundle bundle = new Bundle();
		bundle.putString(DialogCommon.SMESSAGE, msg);
		bundle.putInt(DialogCommon.ITYPE, type);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent createIntent(Context context, int msg, int type) {
		// Resolves the string resource to text up front, so the dialog always receives a String
		// message.
		return createIntent(context, context.getText(msg).toString(), type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		init();
	}

	protected void init() {
		Bundle bundle = this.getIntent().getExtras();
		iMessage = bundle.getInt(DialogCommon.IMESSAGE);
		sMessage = bundle.getString(DialogCommon.SMESSAGE);
		iType = bundle.getInt(DialogCommon.ITYPE);
		ImageView icon = (ImageView) findViewById(R.id.dialog_message_icon);
		TextView title = (TextView) findViewById(R.id.dialog_message_title);
		// Only WARN, SUCCESS and ERROR set an icon and title here; other types keep what the
		// layout defines.
		switch (iType) {
		case DialogCommon.WARN:
			icon.setBackgroundResource(R.drawable.dialog_warn);
			title.setText(R.string.dialog_warn_label);
			break;
		case DialogCommon.SUCCESS:
			icon.setBackgroundResource(R.drawable.dialog_success);
			title.setText(R.string.dialog_success_label);
			break;
		case DialogCommon.ERROR:
			icon.setBackgroundResource(R.drawable.dialog_error);
			title.setText(R.string.dialog_error_label);
			break;
		}

		TextView conntent = (TextView) findViewById(R.id.dialog_message_conntent);
		if (sMessage != null) {
			conntent.setText(sMessage);
		} else {
			conntent.setText(iMessage);
		}
		// 添加单一按钮
		RelativeLayout twoButton = (RelativeLayout) findViewById(R.id.dialog_twoRelative);
		twoButton.setVisibility(View.GONE);
		RelativeLayout oneButton = (RelativeLayout) findViewById(R.id.dialog_oneRelative);
		oneButton.setVisibility(View.VISIBLE);
		Button okButton = (Button) findViewById(R.id.dialog_onemessage_ok);
		okButton.setText(R.string.dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(DialogCommon.DIALOG_LEFT_MESSAGE);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key and never calls super.onKeyDown, so the Activity's own
		// onKeyDown handling is skipped.
		return false;
	}
}
