/*
 * Builds a screen that shares an editable text and a snapshot of a result view to Tencent Weibo,
 * Sina Weibo and Renren. onCreateView finds the widgets. onResume fills the text from a template,
 * loads the stored accounts and ticks their checkboxes, then wires the listeners. The share button
 * saves star_vs as an image file and starts a worker thread with a number built from the chosen
 * services. The worker posts to each service in turn, keeps each raw reply in a field and sends a
 * handler message, so the main thread can dismiss the progress dialog, show a toast and clear that
 * field.
 */
package com.galrebex.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.common.Common;
import com.galrebex.common.NetworkControl;
import com.galrebex.ctface.R;
import com.galrebex.ctface.WebViewActivity;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.History;
import com.galrebex.data.StarInfo;
import com.galrebex.data.Weibo;
import com.galrebex.shareweibo.Renren;
import com.galrebex.shareweibo.WeiboConfig;
import com.galrebex.shareweibo.WeiboHttpClient;
import com.galrebex.shareweibo.WeiboaUtil;
import com.galrebex.util.TweetEdit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享微博
 */

@SuppressLint("ValidFragment")
public class WeiboFragment extends Fragment {

	private final String TAG = "WeiboFragment";

	// 编辑框
	private EditText contentEditText = null;
	
	private Button share_btn;
	private CheckBox sinaCheck, qqCheck, renren_cheackbox;

	private WeiboDao weiboDao;
	/**
	 * Filled by showWeiboCheck from the WeiboDao list by fixed position: 0 is Sina, 1 is Tencent,
	 * 2 is Renren and 3 is qzone, so that list must hold at least four entries.
	 */
	private Weibo qqweibo = null;
	private Weibo sinaweibo = null;
	private Weibo renrenweibo = null;
	private Weibo qzone = null;
	private List<Weibo> weiboList = null;

	private StarInfo starInfo = null;
	/**
	 * Shared by the worker thread and the handler; each UpdateStatusThread replaces it, and
	 * qqShareWeibo and sinaShareWeibo post through whichever instance is current.
	 */
	private WeiboHttpClient httpClient;
	private History history =null;
	private ConfigureDao configureDao;
	/**
	 * Each reply field is written on the worker thread just before the matching handler message is
	 * sent, read in handleMessage on the main thread, and reset to null there.
	 */
	private String sinaResponse = null;
	private String tencentResponse = null;
	private String renrenQesponse = null;
	private View star_vs;
	private AlertDialog dialog = null;
	private Context context;
	private TweetEdit mTweetEdit;
	private TextView text;
	/**
	 * Request code passed to startActivityForResult whenever an account has to be authorized in
	 * WebViewActivity.
	 */
	public static final int WEIBO_OAUTH = 10122;

	/**
	 * Message codes: 0 opens the progress dialog, 1 to 3 close it and report the Tencent, Sina or
	 * Renren reply, and 4 only closes it; 1 to 3 assume message 0 already set dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dialog = ProgressDialog.show(context, "",
						getString(R.string.toast_share_ing), true, true);
			}
			if (msg.what == 1) {
				dialog.dismiss();
				// The Tencent reply is matched against fixed codes: 13 shows the same-post toast,
				// 0 shows success, 37 refreshes the token, timeout shows the timeout toast, and
				// anything else shows failure.
				if (tencentResponse.equals("13")) {
					Toast.makeText(context,
							getString(R.string.toast_same_weibo),
							Toast.LENGTH_LONG).show();
				} else if (tencentResponse.equals("0")) {
					Toast.makeText(context,
							getString(R.string.toast_qqshare_succeed),
							Toast.LENGTH_SHORT).show();
				} else if (tencentResponse.equals("37")) {
					// token expired: refresh it
					httpClient = new WeiboHttpClient();
					String qqqueryString = WeiboaUtil
							.getQueryString(WeiboaUtil
									.getTencentRefreshTokenParamsList(qqweibo
											.getRefresh_token()));
					String refreshResponse = null;
					try {
						refreshResponse = httpClient.httpPostWithFile(
								"https://open.t.qq.com/cgi-bin/oauth2/access_token",
								qqqueryString, null, "refreshtoken");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The refresh reply is read as ampersand-separated key=value pairs in a fixed
					// order, so a reply like a=X&b=Y&c=Z stores X as the token, Y as the expiry
					// and Z as the refresh token.
					String respon[] = refreshResponse.split("&");
					String[] accesstoken = respon[0].split("=");
					String[] expires_in = respon[1].split("=");
					String[] refreshtoken = respon[2].split("=");
					qqweibo.setToken(accesstoken[1]);
					qqweibo.setExpires_in(expires_in[1]);
					qqweibo.setRefresh_token(refreshtoken[1]);
					// Saving the refreshed account means the next share reads the new token,
					// because showWeiboCheck reloads the accounts on every resume.
					weiboDao.updateWeibo(qqweibo);
					Toast.makeText(context,
							getString(R.string.toast_token_outdate),
							Toast.LENGTH_SHORT).show();
				}else if(tencentResponse.equals("timeout")){
					Toast.makeText(context,
							getString(R.string.share_weibo_timeout),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context,
							getString(R.string.toast_qqshare_fail),
							Toast.LENGTH_SHORT).show();
				}
				tencentResponse = null;
			}
			if (msg.what == 2) {
				dialog.dismiss();
				// The Sina codes are checked before the length test, because short replies such as
				// 20019 would otherwise never reach their own branches.
				if (sinaResponse.equals("20019")) {
					Toast.makeText(context,
							getString(R.string.toast_same_weibo),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.equals("21315")
						|| sinaResponse.equals("21327")) {
					// Unlike the checkbox flow, this asks for a token response and passes
					// directUrl, and it starts the activity from the fragment, so the result comes
					// back to the fragment rather than to the host activity.
					String url = WeiboaUtil
							.getUrl(
									"YOUR_SINA_APP_KEY",
									"http://sns.whalecloud.com/sina2/callback",
									WeiboConfig.SINA_URL_OAUTH2_ACCESS_AUTHORIZE,
									"token");
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("thrid_weibo", weiboList.get(0).getWeiboId());
					intent.putExtra("url", url);
					intent.putExtra("directUrl", "http://sns.whalecloud.com/sina2/callback");
					startActivityForResult(intent, WEIBO_OAUTH);
					Toast.makeText(context,
							getString(R.string.toast_token_outdate),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.length() > 7) {
					Toast.makeText(context,
							getString(R.string.toast_sinashare_succeed),
							Toast.LENGTH_SHORT).show();
				} else if(sinaResponse.equals("timeout")){
					Toast.makeText(context,
							getString(R.string.share_weibo_timeout),
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context,
							getString(R.string.toast_sinashare_fail),
							Toast.LENGTH_SHORT).show();
				}
				sinaResponse = null;
			}
			if (msg.what == 3) {
				try {
					dialog.dismiss();

					// Success is only shown when the reply parses as JSON and has a uid key; a
					// missing key or bad JSON throws JSONException, which is printed and no toast
					// appears.
					JSONObject res = new JSONObject(renrenQesponse);
					if (res.get("uid").toString() != null) {
						Toast.makeText(context,
								getString(R.string.toast_renrenshare_succeed),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				renrenQesponse = null;
			}
			if (msg.what == 4) {
				dialog.dismiss();
			}
		}

	};

	/**
	 * Runnable that performs the chosen posts off the main thread; index holds one digit per
	 * selected service, in the order 1, 2, 3.
	 */
	class UpdateStatusThread implements Runnable {
		private int index;

		UpdateStatusThread(int index) {
			this.index = index;
			// Creating the client here, on the click thread, sets the shared field before run
			// starts posting.
			httpClient = new WeiboHttpClient();
		}

		public void run() {
			// Both query strings are built whatever the index is, so qqweibo and sinaweibo must
			// already be loaded even when only one service was chosen.
			String shareWeiboContent =contentEditText.getText().toString();		
			List<NameValuePair> pic = new ArrayList<NameValuePair>();
			pic.add(new BasicNameValuePair("pic", imagePath));
			String qqqueryString = WeiboaUtil
					.getQueryString(WeiboaUtil.getTencentShareParamsList(
							shareWeiboContent, qqweibo));
			String sinaqueryString = WeiboaUtil
					.getQueryString(WeiboaUtil.getSinaShareParamsList(
							shareWeiboContent, sinaweibo));
			// The progress dialog is requested once, before any post, and each finished post sends
			// its own message that closes it.
			handler.sendEmptyMessage(0);	
			// Only these seven values are handled, so for example index 13 posts to Tencent and
			// then to Renren, one after the other on this thread.
			if (index == 1) {
				qqShareWeibo(qqqueryString, pic);

			}
			if (index == 2) {
				sinaShareWeibo(sinaqueryString, pic);

			}
			if (index == 3) {
				renrenShareWeibo(shareWeiboContent);
			}
			if (index == 12) {
				qqShareWeibo(qqqueryString, pic);
				sinaShareWeibo(sinaqueryString, pic);

			}
			if (index == 13) {
				qqShareWeibo(qqqueryString, pic);
				renrenShareWeibo(shareWeiboContent);

			}
			if (index == 23) {
				sinaShareWeibo(sinaqueryString, pic);
				renrenShareWeibo(shareWeiboContent);
			}

			if (index == 123) {
				qqShareWeibo(qqqueryString, pic);
				sinaShareWeibo(sinaqueryString, pic);
				renrenShareWeibo(shareWeiboContent);
			}
		}
	}

	/**
	 * Path of the snapshot file, set in the share click before the worker starts and read by every
	 * share method.
	 */
	private String imagePath = null;

	/**
	 * Leaves context, history, starInfo and star_vs null; onResume and the listeners read them.
	 */
	public WeiboFragment() {

		super();
		Log.d(TAG, "WeiboFragment()");
	}

	/**
	 * Used for a couple-match result; the null check only logs, and construction goes on.
	 */
	public WeiboFragment(Context context, History history, View star_vs) {
		super();
		Log.d(TAG, "WeiboFragment(Context context, StarInfo starInfo, View star_vs)");
		this.context = context;
		this.history = history;
		this.star_vs = star_vs;
		if(star_vs == null|| history == null){
			Log.e(TAG, "null Error!!!");
		}
	}

	/**
	 * Used for a single star result; showInitFunView then reads starInfo instead of history.
	 */
	public WeiboFragment(Context context, StarInfo starInfo, View star_vs) {
		super();
		Log.d(TAG, "WeiboFragment(Context context, StarInfo starInfo, View star_vs)");
		this.context = context;
		this.starInfo = starInfo;
		this.star_vs = star_vs;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,
				"View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)");

		View v = inflater.inflate(R.layout.share_weibo, container, false);
		
		sinaCheck = (CheckBox) v.findViewById(R.id.button_sina);
		qqCheck = (CheckBox) v.findViewById(R.id.button_tencent);
		renren_cheackbox = (CheckBox) v.findViewById(R.id.button_renren);
		share_btn = (Button) v.findViewById(R.id.share_btn);
		contentEditText = (EditText) v.findViewById(R.id.starinfo_fun_desc);
		text = (TextView)v.findViewById(R.id.chars_text);
		return v;
	}

	/**
	 * Every callback is empty; showInitFunView registers it through mTweetEdit.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public void onResume() {
		
		super.onResume();
		// The order matters: showInitFunView needs configureDao, and showWeiboList's listeners
		// read the accounts that showWeiboCheck loads.
		configureDao = new ConfigureDao();
		showInitFunView();
		showWeiboCheck();
		showWeiboList();	
		
	}

	/**
	 * Reloads the accounts on every resume, so a status changed during authorization is reflected
	 * in the ticks; status 1 means ticked.
	 */
	private void showWeiboCheck() {
		weiboDao = new WeiboDao(context);
		weiboList = weiboDao.fetchWeibos();
		qqweibo = weiboList.get(1);
		sinaweibo = weiboList.get(0);
		renrenweibo = weiboList.get(2);
		qzone = weiboList.get(3);
		if (qqweibo.getStatus() == 1) {
			qqCheck.setChecked(true);
		} else {
			qqCheck.setChecked(false);
		}
		if (sinaweibo.getStatus() == 1) {
			sinaCheck.setChecked(true);
		} else {
			sinaCheck.setChecked(false);
		}
		if (renrenweibo.getStatus() == 1) {
			renren_cheackbox.setChecked(true);
		} else {
			renren_cheackbox.setChecked(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void showWeiboList() {

		// Each checkbox click only opens authorization while that account's status is 0; an
		// authorized account just toggles.
		qqCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (qqweibo.getStatus() == 0) {
					String tencentOauthUrl = WeiboaUtil
							.getUrl(
									"YOUR_TENCENT_APP_KEY",
									"http://apk.91.com/Soft/Android/com.galrebex.ctface-20120419-1.0.2.html",
									WeiboConfig.TENCENT_URL_OAUTH2_ACCESS_AUTHORIZE,
									"code");
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("thrid_weibo", weiboList.get(1).getWeiboId());					
					intent.putExtra("url", tencentOauthUrl);
					// Launched through the activity, so the authorization result goes to the host
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(intent,WEIBO_OAUTH );
				}

			}
		});

		sinaCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (sinaweibo.getStatus() == 0) {
					String url = WeiboaUtil
							.getUrl(
									"YOUR_SINA_APP_KEY",
									"http://sns.whalecloud.com/sina2/callback",
									WeiboConfig.SINA_URL_OAUTH2_ACCESS_AUTHORIZE,
									"code");
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("thrid_weibo", weiboList.get(0).getWeiboId());
					intent.putExtra("url", url);
					getActivity().startActivityForResult(intent, WEIBO_OAUTH);
				}

			}
		});
		renren_cheackbox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (renrenweibo.getStatus() == 0) {
					String url = WeiboaUtil
							.getUrl(
									"YOUR_RENREN_APP_KEY",
									"http://graph.renren.com/oauth/login_success.html",
									WeiboConfig.RENREN_URL_OAUTH2_ACCESS_AUTHORIZE,
									"code");
					Intent intent = new Intent(context, WebViewActivity.class);
					// Renren is identified by a fixed string here, while Tencent and Sina pass
					// their stored weibo id.
					intent.putExtra("thrid_weibo", "renren");
					intent.putExtra("url", url);
					getActivity().startActivityForResult(intent, WEIBO_OAUTH);
				}
			}
		});

		share_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Checks are done in order: network first, then at least one ticked box, then the
				// text rules in isChecked; any failure shows a toast and nothing is posted.
				if (!NetworkControl.getNetworkState(context)) {
					Toast.makeText(context, "网络连接失败，请检查网络设置！",
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!qqCheck.isChecked() && !sinaCheck.isChecked()&& !renren_cheackbox.isChecked()) {
					Toast.makeText(context,
							getString(R.string.toast_check_str),
							Toast.LENGTH_SHORT).show();
							
				} else if (isChecked()) {
					// The shared image is a bitmap of star_vs written to the path from Common at
					// quality 85, and it is rewritten on each share.
					Bitmap bit = Common.getBitmapFromView(star_vs);
					imagePath = Common.getImagePath(context);
					Common.writeFile(imagePath, bit, 85);
						// digits of the selected platforms: 1 = Tencent, 2 = Sina, 3 = Renren
						StringBuffer sb = new StringBuffer();
						if (qqCheck.isChecked()) {
							sb.append(1);
						}
						if (sinaCheck.isChecked()) {
							sb.append(2);
						}
						if (renren_cheackbox.isChecked()) {
							sb.append(3);
						}
						// For example, ticking Tencent and Renren gives the text 13, which becomes
						// the int 13 that selects that branch in run.
						Thread thread = new Thread(new UpdateStatusThread(Integer
								.valueOf(sb.toString())));
						thread.start();
					}

				
			}
		});

	}

	/**
	 * Picks the share template by the id of star_vs: the couple template gets the history
	 * similarity, and the star template gets an @ name plus the star similarity; both also get the
	 * stored updateAddr value.
	 */
	private void showInitFunView() {
		mTweetEdit = new TweetEdit(contentEditText ,text);
		
		String desc = null;
		String tempDesc = null;
		
		if(star_vs == null){
			Log.e(TAG, "star_vs--Error!!!!!");
		}
		if (star_vs.getId() == R.id.couple_result_content) {
			tempDesc = getResources().getString(R.string.couple_match_share_content);
			// The cast drops the fraction before the percent sign is added, so a similarity of
			// 87.6 becomes 87%.
			desc = String.format(tempDesc, (int) history.getSimilarity() + "%", configureDao.fetchConfigure("updateAddr").getValues());
		}

		if (star_vs.getId() == R.id.star_info_vs) {
			tempDesc = getResources().getString(R.string.starinfo_share_content);
			
			desc = String.format(tempDesc, "@" + starInfo.name, (int) starInfo.similarity +"%", configureDao.fetchConfigure("updateAddr").getValues());
		}
		// If star_vs has neither id, desc stays null and that null is passed to setText.
		mTweetEdit.setText(desc);
		mTweetEdit.addTextChangedListener(watcher);
	
	}

	/**
	 * Returns false after showing a toast when the text is blank or longer than
	 * TweetEdit.MAX_CHARS; the toast gives the excess, for example 5 when the text is MAX_CHARS
	 * plus 5.
	 */
	private boolean isChecked() {
		boolean ret = true;		
		if (WeiboaUtil.isBlank(contentEditText.getText().toString())) {
			Toast.makeText(context, "说点什么吧", Toast.LENGTH_SHORT).show();
			ret = false;			
		} else if (contentEditText.getText().toString().length() > TweetEdit.MAX_CHARS) {
			int currentLength = contentEditText.getText().toString().length();
			Toast.makeText(context, "已超出" + (currentLength - TweetEdit.MAX_CHARS) + "字",
					Toast.LENGTH_SHORT).show();
			ret = false;					
		}

		return ret;
	}

	/**
	 * On any exception the stack trace is printed and no message is sent, so the dialog from
	 * message 0 stays open and tencentResponse is left unchanged.
	 */
	private void qqShareWeibo(String qqqueryString, List<NameValuePair> pic) {
		try {
			tencentResponse = httpClient
					.httpPostWithFile(
							"https://open.t.qq.com/api/t/add_pic",
							qqqueryString, pic, "tencentshare");
			handler.sendEmptyMessage(1);
			MobclickAgent.onEvent(context, "TencentWeibo");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Like the Tencent post: the reply goes to sinaResponse before message 2, and an exception
	 * skips both the message and the analytics event.
	 */
	private void sinaShareWeibo(String sinaqueryString, List<NameValuePair> pic) {
		try {

			sinaResponse = httpClient
					.httpPostWithFile(
							"https://upload.api.weibo.com/2/statuses/upload.json",
							sinaqueryString, pic, "sinashare");
			handler.sendEmptyMessage(2);
			MobclickAgent.onEvent(context, "SinaWeibo");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renren gets the raw bytes of the snapshot file with the caption and an album id of 0,
	 * uploaded as a multipart photos.upload call.
	 */
	private void renrenShareWeibo(String shareWeiboContent) {
		File file = new File(imagePath);
		byte[] content = Renren.fileToByteArray(file);

		Bundle params = new Bundle();
		params.putString("access_token", renrenweibo.getToken());
		params.putString("caption", shareWeiboContent);
		params.putString("format", "json");
		params.putString("method", "photos.upload");
		params.putString("aid", "0");
		// The Renren helper is given the filled bundle before the upload; the upload then takes
		// the reply body into renrenQesponse.
		Renren.prepareParams(params);
		String mimeType = Renren.parseContentType(file.getName());
		renrenQesponse = Renren.uploadFile(
				"http://api.renren.com/restserver.do", params, "upload",
				file.getName(), mimeType, content);
		// No exception handling here, so message 3 is sent after each upload that returns,
		// whatever the reply.
		handler.sendEmptyMessage(3);
		MobclickAgent.onEvent(context, "renren");

	}
}
