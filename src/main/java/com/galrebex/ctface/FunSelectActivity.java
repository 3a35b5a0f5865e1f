/*
 * Main menu screen that routes to the couple-matching, vote, top list, history and settings
 * screens. Tapping the couple button slides two images toward each other. When the slide ends, it
 * opens either a warning dialog or the image selection screen, depending on whether the history
 * limit is reached. onResume resets the slid images and the tab icons, and decides from a stored
 * preference and the configured version whether a "New!" badge marks the settings area. The back
 * key closes an open popup before it leaves the screen.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrebex.common.Common;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.view.BadgeView;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public class FunSelectActivity extends BaseActivity {

	private ConfigureDao configureDao;

	private Button selectCouple;

	private TextView tabTop;

	private TextView tabHistory;
	private ImageView fun_select_left_img;
	private ImageView fun_select_right_img;

	private LinearLayout setting_linera;
	/**
	 * Badge attached to setting_linera; shown or hidden again on every resume.
	 */
	BadgeView badge;

	/**
	 * Pixels each image travels; recomputed on each couple tap from the current layout positions.
	 */
	private int distance;
	Animation left_img_animation;
	Animation right_img_animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.funselect_activity);

		selectCouple = (Button) findViewById(R.id.fun_select_couple_btn);
		selectCouple.setOnClickListener(coupleClickListener);

		Button voteBtn = (Button) findViewById(R.id.fun_select_vote_btn);
		voteBtn.setOnClickListener(voteClickListener);

		setting_linera = (LinearLayout) findViewById(R.id.setting_linera);

		tabTop = (TextView) findViewById(R.id.tab_top);
		tabTop.setOnClickListener(tabTopClickListener);

		tabHistory = (TextView) findViewById(R.id.tab_history);
		tabHistory.setOnClickListener(tabHistoryClickListener);

		Animation scale = AnimationUtils.loadAnimation(this,
				R.anim.couple_button_anim_in);
		selectCouple.startAnimation(scale);

		Button seting_btnid = (Button) findViewById(R.id.seting_btnid);
		seting_btnid.setOnClickListener(setingClickListener);

		// Restores imgPath after the activity is recreated; onSaveInstanceState writes the same
		// key.
		if (savedInstanceState != null) {
			imgPath = savedInstanceState.getString("imgPath");
		}
		configureDao = new ConfigureDao();

		badge = new BadgeView(this, setting_linera);
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.setText("New!");
		badge.setTextColor(Color.WHITE);
		badge.setBadgeBackgroundColor(Color.RED);
		badge.setTextSize(8);
		fun_select_left_img = (ImageView) findViewById(R.id.fun_select_left_img);
		fun_select_right_img = (ImageView) findViewById(R.id.fun_select_right_img);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both slide animations use fill-after, so the images would stay at their end positions;
		// clearing here puts them back when the user returns from the next screen.
		fun_select_left_img.clearAnimation();
		fun_select_right_img.clearAnimation();

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);

		// The "new" flag defaults to true, so the badge shows until that preference is written as
		// false.
		SharedPreferences setting = getSharedPreferences("musicCheack",
				Activity.MODE_PRIVATE);
		boolean music_setting_new = setting.getBoolean("new", true);
		// The badge is hidden only when Common.isVersion accepts the stored "version" value and
		// the flag is false; any other combination shows it.
		if (Common.isVersion(configureDao.fetchConfigure("version").getValues())
				&& (music_setting_new == false)) {
			badge.hide();
		} else {
			badge.show();
		}

		// Resets both tab icons to their normal drawables, undoing the pressed history icon set by
		// its click listener.
		tabTop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_top,
				0, 0);
		tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.tab_history, 0, 0);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgPath", imgPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the popup showing, a back press only dismisses it and clears the reference; the
			// next press finishes with the back animation. Returning true stops the default back
			// handling in both cases.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			} else {
				finish();
				overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
						R.anim.avtivity_jumpout_back_anim);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	OnClickListener coupleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Half the horizontal gap between the images plus one: with the right image's left
			// edge at 300 and the left image's right edge at 100, distance is 200 / 2 + 1 = 101,
			// so each image moves 101 px and they overlap by 2 px. Integer division drops the odd
			// pixel of an odd gap.
			distance = (fun_select_right_img.getLeft() - fun_select_left_img
					.getRight()) / 2 + 1;

			left_img_animation = new TranslateAnimation(0f, distance, 0f, 0f);
			left_img_animation.setDuration(1200);
			left_img_animation.setFillAfter(true);

			// Same 1200 ms duration as the left slide, so the single listener on this animation
			// marks the end of both.
			right_img_animation = new TranslateAnimation(0f, -distance, 0f, 0f);
			right_img_animation.setDuration(1200);
			right_img_animation.setFillAfter(true);
			right_img_animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// At the history limit a warning dialog with settings and cancel buttons opens
					// for a result with request code 5; otherwise the image selection screen
					// starts directly.
					if (Common.isHistoryRecordInMax(FunSelectActivity.this)) {
						Intent intent = ConfirmDialog.createIntent(
								FunSelectActivity.this,
								getString(R.string.history_toptip), DialogCommon.WARN,
								R.string.seting_str, R.string.dialog_cancel);
						startActivityForResult(intent, 5);
					} else {
						Intent intent = new Intent(FunSelectActivity.this,
								CoupleSelectImgActivity.class);
						startActivity(intent);
					}
				}
			});

			fun_select_left_img.startAnimation(left_img_animation);
			fun_select_right_img.startAnimation(right_img_animation);
		}
	};

	OnClickListener voteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FunSelectActivity.this,
					VoteActivity.class);
			startActivity(intent);
		}
	};

	OnClickListener tabTopClickListener = new OnClickListener() {
		public void onClick(View v) {

			// Resets the history icon in case the history tab left it pressed.
			tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_history, 0, 0);

			Intent intent = new Intent(FunSelectActivity.this,
					AllStarTopActivity.class);
			startActivity(intent);

		}
	};

	OnClickListener tabHistoryClickListener = new OnClickListener() {
		public void onClick(View v) {

			// The pressed icon stays until onResume or the top tab restores the normal one.
			tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_history_pressed, 0, 0);

			Intent intent = new Intent(FunSelectActivity.this,
					HistoryActivity.class);
			startActivity(intent);
		}
	};
	OnClickListener setingClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FunSelectActivity.this,
					SettingActivity.class);
			startActivity(intent);
		}
	};
}
