/*
 * Drives the settings screen: it wires two rounded lists and three share-platform buttons, loads
 * each platform's binding state from WeiboDao, and reacts to clicks. onCreate binds the views,
 * list click handlers and adapters, then setWeiboView loads weiboList. The statuses in that list
 * decide both the button labels and what a button click does. An unbound platform opens
 * WebViewActivity with an authorize URL under WEIBO_OAUTH, while a bound one opens a ConfirmDialog
 * under a per-platform request code. onActivityResult writes status 0 for a confirmed cancel or
 * just reloads after authorization, ending in setWeiboView so the labels follow the stored state.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.adapter.AboutListAdapter;
import com.galrebex.adapter.HistorySetingListAdapter;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.shareweibo.WeiboConfig;
import com.galrebex.shareweibo.WeiboaUtil;
import com.galrebex.view.CornerListView;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.util.List;

public class SettingActivity extends BaseActivity {

	private ListView aboutList = null;
	private ListView historytListview = null;

	/**
	 * Both arrays hold the row texts for the two adapters; the position checks in the click
	 * handlers rely on the row order of these resource arrays.
	 */
	private String[] setting;
	private String[] list;

	private Button qqBtn = null;
	private Button sinaBtn = null;
	private Button renrenBtn = null;

	/**
	 * onActivityResult tells results apart by these codes, so the four values must stay distinct
	 * from one another.
	 */
	private int REQUEST_CANCEL_SINA = 10000;
	private int REQUEST_CANCEL_QQ = 10001;
	private int REQUEST_CANCEL_RENREN = 10002;
	private final int WEIBO_OAUTH = 10003;

	/**
	 * Filled and replaced by setWeiboView; the handlers and onActivityResult index it at 0 to 2,
	 * so the DAO must return at least three entries or get throws IndexOutOfBoundsException.
	 */
	private List<Weibo> weiboList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.setting_activity);

		//友盟反馈回复提醒
		UMFeedbackService.enableNewReplyNotification(SettingActivity.this, NotificationType.AlertDialog);
		((TextView) findViewById(R.id.title_name)).setText(R.string.setting_title);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		// The buttons must be found before setWeiboView runs at the end of onCreate, because it
		// sets their text.
		qqBtn = (Button) findViewById(R.id.qq_btn);
		sinaBtn = (Button) findViewById(R.id.sina_btn);
		renrenBtn = (Button) findViewById(R.id.renren_btn);

		aboutList = (CornerListView) findViewById(R.id.setlist_two);
		historytListview = (CornerListView) findViewById(R.id.historytListview);

		historytListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The checkbox is looked up inside the clicked row; only the second row uses it,
				// and a click there flips it, so a checked box becomes unchecked and the reverse.
				CheckBox checkbox = (CheckBox)view.findViewById(R.id.music_check);
				if (position == 0) {
					final Intent intent = new Intent();
					intent.setClass(SettingActivity.this, HistorySetting.class);
					startActivity(intent);

				}else if (position == 1) {
					if (checkbox.isChecked()) {
						checkbox.setChecked(false);
					}else{
						checkbox.setChecked(true);
					}
				}
			}
		});

		aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the setting_array_about order: 0 opens the app's store page
				// through a chooser, 1 the about screen, 2 a plain-text share, 3 the feedback
				// screen; any other position does nothing.
				if (position == 0) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.galrebex.ctface"));
					startActivity(Intent.createChooser(marketIntent,getTitle()));
				}
				else if (position == 1) {
					final Intent intent = new Intent();
					intent.setClass(SettingActivity.this, AboutActivity.class);
					startActivity(intent);
				}else if (position == 2) {
					ConfigureDao configureDao = new ConfigureDao();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, SettingActivity.this.getString(R.string.seting_share));
					intent.putExtra(Intent.EXTRA_SUBJECT, "您的朋友为您推荐一款手机软件");
					// The body is the tell-friend string followed by the value stored under the
					// updateAddr configuration key; fetchConfigure must return a record here, or
					// calling getValues on it fails.
					String text = SettingActivity.this.getString(R.string.moreinfo_tellfriend_content)+configureDao.fetchConfigure("updateAddr").getValues();
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent,getTitle()));
				}else if (position == 3) {
					UMFeedbackService.openUmengFeedbackSDK(SettingActivity.this);
				}

			}
		});

		setWeiboView();
		showDate();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handlers are set again on every resume; each reads weiboList at click time, so it acts
		// on the list setWeiboView loaded most recently.
		qqBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Status 0 means not bound, so an authorize URL with response type code is built
				// and WebViewActivity runs the flow; any other status asks for confirmation before
				// unbinding.
				if (weiboList.get(1).getStatus() == 0) {
					String url = WeiboaUtil.getUrl("YOUR_TENCENT_APP_ID",
							"http://apk.91.com/Soft/Android/com.galrebex.ctface-20120419-1.0.2.html",
							WeiboConfig.TENCENT_URL_OAUTH2_ACCESS_AUTHORIZE,
							"code");
					Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
					intent.putExtra("thrid_weibo", weiboList.get(1).getWeiboId());
					intent.putExtra("url", url);
					startActivityForResult(intent, WEIBO_OAUTH);
				}else{
					// The dialog's left-button result is what onActivityResult treats as
					// confirmation for this platform.
					Intent intent = ConfirmDialog.createIntent(SettingActivity.this, getString(R.string.cancel_shouquan), DialogCommon.WARN);
					startActivityForResult(intent, REQUEST_CANCEL_QQ);
				}

			}
		});

		sinaBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (weiboList.get(0).getStatus() == 0) {
					String url = WeiboaUtil.getUrl("YOUR_SINA_APP_KEY",
							"http://sns.whalecloud.com/sina2/callback",
							WeiboConfig.SINA_URL_OAUTH2_ACCESS_AUTHORIZE,
							"code");
					Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
					intent.putExtra("thrid_weibo", weiboList.get(0).getWeiboId());
					intent.putExtra("url", url);
					startActivityForResult(intent, WEIBO_OAUTH);
				}else{
					Intent intent = ConfirmDialog.createIntent(SettingActivity.this, getString(R.string.cancel_shouquan), DialogCommon.WARN);
					startActivityForResult(intent, REQUEST_CANCEL_SINA);
				}

			}
		});

		renrenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (weiboList.get(2).getStatus() == 0) {
					String url = WeiboaUtil.getUrl("YOUR_RENREN_API_KEY",
							"http://graph.renren.com/oauth/login_success.html",
							WeiboConfig.RENREN_URL_OAUTH2_ACCESS_AUTHORIZE,
							"code");
					Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
					// Unlike the other two buttons, this one sends the fixed string renren under
					// thrid_weibo instead of the stored weiboId.
					intent.putExtra("thrid_weibo", "renren");
					intent.putExtra("url", url);
					startActivityForResult(intent, WEIBO_OAUTH);
				}else{
					Intent intent = ConfirmDialog.createIntent(SettingActivity.this, getString(R.string.cancel_shouquan), DialogCommon.WARN);
					startActivityForResult(intent, REQUEST_CANCEL_RENREN);
				}

			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// weiboList order: 0 = sina, 1 = qq, 2 = renren
	private void setWeiboView() {
		WeiboDao weiboDao = new WeiboDao(SettingActivity.this);
		// The old list is cleared and then the field is reassigned, so click handlers and
		// onActivityResult see the new list on their next use.
		if (weiboList != null) {
			weiboList.clear();
		}
		weiboList = weiboDao.fetchWeibos();
		// Only a status of exactly 1 shows the cancel label; every other value shows the authorize
		// label.
		if (weiboList.get(1).getStatus() == 1) {
			qqBtn.setText(getString(R.string.btn_cancelouth));
		}else{
			qqBtn.setText(getString(R.string.btn_takeouth));
		}
		if (weiboList.get(0).getStatus() == 1) {
			sinaBtn.setText(getString(R.string.btn_cancelouth));
		}else{
			sinaBtn.setText(getString(R.string.btn_takeouth));
		}
		if (weiboList.get(2).getStatus() == 1) {
			renrenBtn.setText(getString(R.string.btn_cancelouth));
		}else{
			renrenBtn.setText(getString(R.string.btn_takeouth));
		}
	}

	private void showDate() {
		// Rows come from string arrays, and this row order is what the position checks in both
		// click handlers depend on.
		setting = this.getResources().getStringArray(
				R.array.setting_historyandmusic_array);

		HistorySetingListAdapter historyAdapter = new HistorySetingListAdapter(
				SettingActivity.this, setting);
		historytListview.setAdapter(historyAdapter);

		list = this.getResources().getStringArray(R.array.setting_array_about);

		final AboutListAdapter adapter = new AboutListAdapter(
				SettingActivity.this, list);
		aboutList.setAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) 
	{
		// Only a left-button result clears a binding; the request code picks the platform (sina,
		// qq or renren). The stored status is set to 0, then setWeiboView reloads
		// the list so the button labels and click handlers see the new state.
		if (REQUEST_CANCEL_SINA==requestCode&&resultCode==DialogCommon.DIALOG_LEFT_MESSAGE) {
			// The record is fetched again by id rather than editing the cached entry, so the DAO's
			// current copy is written back with only its status set to 0.
			WeiboDao weiboDao = new WeiboDao(SettingActivity.this);
			Weibo weibo = weiboDao
					.fetchWeibo(weiboList.get(0).getWeiboId());
			weibo.setStatus(0);
			weiboDao.updateWeibo(weibo);
			setWeiboView();
		}else if (REQUEST_CANCEL_QQ==requestCode&&resultCode==DialogCommon.DIALOG_LEFT_MESSAGE) {
			WeiboDao weiboDao = new WeiboDao(SettingActivity.this);
			Weibo weibo = weiboDao
					.fetchWeibo(weiboList.get(1).getWeiboId());
			weibo.setStatus(0);
			weiboDao.updateWeibo(weibo);
			setWeiboView();
		}else if (REQUEST_CANCEL_RENREN == requestCode && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			WeiboDao weiboDao = new WeiboDao(SettingActivity.this);
			Weibo weibo = weiboDao
					.fetchWeibo(weiboList.get(2).getWeiboId());
			weibo.setStatus(0);
			weiboDao.updateWeibo(weibo);
			setWeiboView();
		}
		// This check sits outside the cancel chain; a result other than RESULT_OK after
		// authorization leaves the list and labels unchanged.
		if (requestCode == WEIBO_OAUTH && resultCode == Activity.RESULT_OK) {
			setWeiboView();
		}

	}
}
