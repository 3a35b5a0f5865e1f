/*
 * Shows a stored couple-similarity result: two photos and a percentage, loaded from a history
 * record chosen by id, with a share fragment and an ad banner. onCreate resolves the record id
 * from the intent or saved state and finishes at once if no record matches. Otherwise it fills the
 * views and attaches WeiboFragment with the record and the result view. It extends
 * FragmentActivity rather than BaseActivity, so it plays its own transition animations and handles
 * the history-limit dialog itself.
 */
package com.galrebex.ctface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.domob.android.ads.DomobAdView;

import com.galrebex.common.Common;
import com.galrebex.dao.HistoryDao;
import com.galrebex.data.History;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.fragment.WeiboFragment;

/**
 * 情侣相似度活动
 */
public class CoupleMatchActivity extends FragmentActivity {
	public static final String TAG = CoupleMatchActivity.class.getSimpleName();
	public static final boolean DEBUG = false;

	private History history = null;
	/**
	 * Id of the displayed history record; it is saved in onSaveInstanceState so it survives
	 * recreation.
	 */
	private String mRecordId;
	DomobAdView mAdview320x50;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "outState.putString--call");
		outState.putString("recordId", mRecordId);
	
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.couplematch_activity);

		// 初始化多盟广告条
		RelativeLayout mAdContainer = (RelativeLayout) findViewById(R.id.adcontainer);
		// The banner is created from the resource key with fixed targeting values and centered
		// horizontally in its container.
		mAdview320x50 = new DomobAdView(this, getString(R.string.duomeng_key),
				"320x50");

		mAdview320x50.setKeyword("game");
		mAdview320x50.setUserGender("male");
		mAdview320x50.setUserBirthdayStr("2013-03-08");
		mAdview320x50.setUserPostcode("123456");
		mAdContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		mAdview320x50.setGravity(Gravity.CENTER_HORIZONTAL);
		mAdContainer.addView(mAdview320x50);
		
		((TextView) findViewById(R.id.title_name))
				.setText(R.string.couple_title);
		View leftBtn = findViewById(R.id.btn_back);
		leftBtn.setVisibility(View.VISIBLE);

		mRecordId = getIntent().getStringExtra("recordId");
		// Saved state is consulted only when the intent carries no record id.
		if (mRecordId == null) {
			// 当活动重启的时候显示数据
			if (savedInstanceState != null) {
				mRecordId = savedInstanceState.getString("recordId");
				Log.d(TAG, "savedInstanceState--call -- " + mRecordId);
			}
		}
		HistoryDao historyDao = new HistoryDao(this);
		history = historyDao.fetchHistory(mRecordId);
		// With no matching record, the screen closes before any view is filled or any fragment is
		// added.
		if (history == null) {
			Log.e(TAG, "history is NULL !!");
			finish();
			return;
		}
		showImg();
		View view = findViewById(R.id.couple_result_content);
		// The fragment is still created when the result view is missing; the null is only logged.
		if (view == null) {
			Log.e(TAG, "view is NULL !!");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The fragment gets the loaded record and the result view. It replaces the copy that a
		// recreation restores without them.
		WeiboFragment weiboFragment = new WeiboFragment(this, history, view);
		fragmentTransaction.replace(R.id.weibo_fragment, weiboFragment);
		fragmentTransaction.commit(); 
	
	}

	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The history setting is only started: this activity's request codes are limited to 16 bits.
		if (5 == requestCode && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			Intent intent = new Intent();
			intent.setClass(this, HistorySetting.class);
			startActivity(intent);
		}
	}

	private void showImg(){
		ImageView leftImg = (ImageView) findViewById(R.id.couple_vs_left_img);
		// Each photo is decoded at full size from the path stored in the record.
		Bitmap leftBitmap = BitmapFactory.decodeFile(history.getLeftpath());
		leftImg.setImageBitmap(leftBitmap);
		
		ImageView righImgImageView = (ImageView) findViewById(R.id.couple_vs_right_img);
		Bitmap rightBitmap = BitmapFactory.decodeFile(history.getRightpath());
		righImgImageView.setImageBitmap(rightBitmap);
		
		TextView simiTextView = (TextView)findViewById(R.id.couple_vs_simi_text);
		// If the similarity is fractional, the int cast truncates it, so 87.9 displays as 87%.
		simiTextView.setText((int)(history.getSimilarity())+"%" );
	}

	
	public void btnClickTakePicture(View v) {
		// At the history limit, a confirmation dialog opens with request 5; onActivityResult
		// handles its left-button reply and opens history settings.
		if (Common.isHistoryRecordInMax(this)) {
			Intent theIntent = ConfirmDialog.createIntent(this,
					getString(R.string.history_toptip), DialogCommon.WARN,
					R.string.seting_str, R.string.dialog_cancel);
			startActivityForResult(theIntent, 5);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, CoupleSelectImgActivity.class);
			startActivity(intent);
			// Finishes so that the new image selection replaces this result screen.
			finish();
		}
	}
	
	/**
	 * 返回
	 */
	private void close() {
		finish();
	}

	/**
	 * 上一页
	 */
	public void btnClickReturnBeforeActivity(View view) {
		close();
		overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
				R.anim.avtivity_jumpout_back_anim);
	}

	/**
	 * 返回首页
	 */
	public void btnClickReturnHomePage(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FunSelectActivity.class);
		// CLEAR_TOP removes the activities above an existing FunSelectActivity in the task instead
		// of stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.avtivity_jumpin_anim,
				R.anim.avtivity_jumpout_anim);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// 返回上一activity
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
					R.anim.avtivity_jumpout_back_anim);
			consumed = true;

		}

		return consumed;
	}
}
