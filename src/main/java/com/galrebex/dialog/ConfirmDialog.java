/*
 * Shows a confirmation screen with an icon, a title, a message and two buttons, and reports which
 * button closed it through the activity result. Callers build the launching Intent with
 * createIntent, which packs the message, the dialog type and two button label resource ids into
 * extras. onCreate unpacks them into fields, and init fills the layout from those fields. Both
 * buttons and the back key end in the overridden finish, so every close plays the same exit
 * animation.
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
import android.widget.TextView;

import com.galrebex.ctface.R;

public class ConfirmDialog extends Activity {
	/**
	 * Message text read from the IMESSAGE extra; it is shown only when sMessage is null.
	 */
	private String iMessage;
	/**
	 * Set only if the launching Intent carries an SMESSAGE extra, which createIntent never adds;
	 * when set, it takes priority over iMessage.
	 */
	private String sMessage = null;
	private int iType;
	
	private int left_button_label;
	private int right_button_label;
	/**
	 * leftLabel and rightLabel are string resource ids that are later passed to
	 * Button.setText(int); msg is stored under IMESSAGE, not SMESSAGE.
	 */
	public static Intent createIntent(Context context, String msg, int type,
			int leftLabel, int rightLabel) {
		Intent intent = new Intent(context, ConfirmDialog.class);
		Bundle bundle = new Bundle();
		bundle.putString(DialogCommon.IMESSAGE, msg);
		bundle.putInt(DialogCommon.ITYPE, type);
		bundle.putInt(DialogCommon.LEFT_BUTTON_LABEL, leftLabel);
		bundle.putInt(DialogCommon.RIGHT_BUTTON_LABEL, rightLabel);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Defaults the buttons to the OK label on the left and the Cancel label on the right.
	 */
	public static Intent createIntent(Context context, String msg, int type) {
		return createIntent(context, msg, type, R.string.dialog_ok,
				R.string.dialog_cancel);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		
		// The Intent must carry extras, because getExtras returns null without them and the reads
		// below would then throw; a missing type reads as 0, which is WARN.
		Bundle bundle = this.getIntent().getExtras();
		iMessage = bundle.getString(DialogCommon.IMESSAGE);
		sMessage = bundle.getString(DialogCommon.SMESSAGE);
		iType = bundle.getInt(DialogCommon.ITYPE);
		left_button_label = bundle.getInt(DialogCommon.LEFT_BUTTON_LABEL);
		right_button_label = bundle.getInt(DialogCommon.RIGHT_BUTTON_LABEL);
		init();
	}
	private void init() {
		ImageView icon = (ImageView) findViewById(R.id.dialog_message_icon);
		TextView title = (TextView) findViewById(R.id.dialog_message_title);
		// Types with no case here (FAVOR, HISTORYMAXTIP and JIONTIP) leave the icon and title as
		// the layout defines them.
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
		case DialogCommon.NEWVERSION:
			icon.setBackgroundResource(R.drawable.dialog_new_version);
			title.setText(R.string.dialog_new_version_label);
			break;
		case DialogCommon.EXIT:
			icon.setBackgroundResource(R.drawable.dialog_exit);
			title.setText(R.string.dialog_exit_label);
			break;
		case DialogCommon.DELETERECORD:
			icon.setBackgroundResource(R.drawable.dialog_warn);
			title.setText(R.string.dialog_delete_label);
			title.setTextColor(getResources().getColor(R.color.white));// 标头文字颜色改变
			break;
			
		}
		TextView conntent = (TextView) findViewById(R.id.dialog_message_conntent);
		if (sMessage != null) {
			conntent.setText(sMessage);
		} else {
			conntent.setText(iMessage, TextView.BufferType.NORMAL);
		}

		Button leftButton = (Button) findViewById(R.id.dialog_message_ok);
		leftButton.setText(left_button_label);
		leftButton.setOnClickListener(leftClickListener);
		Button rightButton = (Button) findViewById(R.id.dialog_message_cancel);
		// Made visible explicitly, so the button appears whatever visibility the layout gives it.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(right_button_label);
		rightButton.setOnClickListener(rightClickListener);
	}

	View.OnClickListener leftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The caller receives this value as the resultCode in onActivityResult, not as an
			// extra.
			setResult(DialogCommon.DIALOG_LEFT_MESSAGE);
			finish();
		}
	};
	View.OnClickListener rightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(DialogCommon.DIALOG_RIGHT_MESSAGE);
			finish();
		}
	};
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so that the custom animations replace the default close
		// transition on every path that ends this dialog.
		overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
				R.anim.avtivity_jumpout_back_anim);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed (true); every other key returns false without reaching
		// super.onKeyDown.
		boolean isKey = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isKey = true;
			// 新版本对话框按返回键时，返回右按钮结果，这样主程序就可以有所反应了
			if (this.iType == DialogCommon.NEWVERSION)
			{
				setResult(DialogCommon.DIALOG_RIGHT_MESSAGE);
				finish();
			}
			else
			{
				// No setResult here, so the caller gets the Activity default result,
				// RESULT_CANCELED.
				finish();
			}
			break;
		default:
			break;
		}
		return isKey;
	}
	
}
