/*
 * Shows the welcome layout with an entry animation and, once it ends, runs SearchTask off the UI
 * thread to prepare startup state. The task copies the config, creates the image directories on
 * the SD card and fetches remote settings from a first URL, then from a second. It registers a
 * client id if none is stored, checks the stored version and optionally sends a login request. The
 * result code it returns is routed by onTaskComplete to a warning dialog, a toast, the update
 * prompt (through the Handler) or FunSelectActivity. The static context and configureDao are set
 * in onCreate and read by the task, the handler and onActivityResult, so onCreate must run before
 * any of them.
 */
package com.galrebex.ctface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.common.Common;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.Configure;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.dialog.InteractiveDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("HandlerLeak")
public class WelcomeActivity extends BaseActivity {

	/**
	 * Assigned in onCreate; the login step in SearchTask reads this static field rather than
	 * mActivity.
	 */
	private static Context context;
	/**
	 * Shared by the background task, the update handler and onActivityResult, which all read and
	 * write configuration rows through it.
	 */
	private static ConfigureDao configureDao;

	/**
	 * Result codes returned by SearchTask.doInBackground and dispatched in onTaskComplete;
	 * UPDATE_VERSION is also used as the Handler message code.
	 */
	private final static int UPDATE_VERSION = 10009;
	
	private final static int CREATE_CONFIG_DIR_ERROR = 10012;

	private final static int CREATE_IMG_DIR_ERROR = 10015;

	private final static int NET_ERROR = 10018;

	private final static int START_MAIN = 10021;

	/**
	 * Request codes for the two warning dialogs; a left-button result from either one exits the
	 * process.
	 */
	private final int REQUEST_CODE_CONFIG_DIR = 10000;

	private final int REQUEST_CODE_IMAGE_DIR = 10003;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		context = this;

		configureDao = new ConfigureDao();

		//设置动画效果
		final Animation animIn = AnimationUtils.loadAnimation(this,
				R.anim.alienin);
		View welcomeLayout = findViewById(R.id.welcome_layout);
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only the entry animation starts the task, so the startup work begins after the
				// layout has finished animating in.
				if (animation == animIn) {
					new SearchTask(WelcomeActivity.this).execute();
				}

			}
		};
		animIn.setAnimationListener(animationListener);
		welcomeLayout.startAnimation(animIn);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Left button: confirmed, right button: update postponed.
		if (requestCode == REQUEST_CODE_CONFIG_DIR
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			System.exit(0);
		} else if (requestCode == REQUEST_CODE_IMAGE_DIR
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			System.exit(0);
		} else if(requestCode == DialogCommon.MAIN_UPDATE_VERSION && resultCode==DialogCommon.DIALOG_LEFT_MESSAGE){
			// The download address is read from the "updateAddr" configuration row and opened as
			// an ACTION_VIEW intent, after which this screen finishes.
			String url=configureDao.fetchConfigure("updateAddr").getValues();
			Uri uri=Uri.parse(url);
			Intent intent=new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
		} else if(requestCode == DialogCommon.MAIN_UPDATE_VERSION && resultCode==DialogCommon.DIALOG_RIGHT_MESSAGE){
			// The right button postpones the update and continues to the main screen, just as
			// START_MAIN would.
			Intent intent = new Intent(WelcomeActivity.this,FunSelectActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 处理启动任务的结果
	 */
	private void onTaskComplete(int result) {
		Intent intent = null;
		// The update case does not open its dialog here; it posts a message so handleMessage
		// builds the confirm dialog. Codes not listed here do nothing.
		switch (result) {
		case UPDATE_VERSION:
			handler.obtainMessage(UPDATE_VERSION).sendToTarget();
			break;
		case CREATE_CONFIG_DIR_ERROR:
			intent = InteractiveDialog.createIntent(this,
					R.string.create_config_dir_error, DialogCommon.WARN);
			startActivityForResult(intent, REQUEST_CODE_CONFIG_DIR);
			break;

		case CREATE_IMG_DIR_ERROR:
			intent = InteractiveDialog.createIntent(this,
					R.string.create_img_dir_error, DialogCommon.WARN);
			startActivityForResult(intent, REQUEST_CODE_IMAGE_DIR);
			break;
		case NET_ERROR:
			Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
			// falls through: the main screen is opened anyway
		case START_MAIN:
			intent = new Intent(WelcomeActivity.this, FunSelectActivity.class);
			
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Prepares directories, settings and client registration in the background.
	 */
	private static class SearchTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * onPostExecute calls back into this activity with the result code.
		 */
		private WelcomeActivity mActivity;

		public SearchTask(WelcomeActivity activity) {
			mActivity = activity;
		}



		@Override
		public Integer doInBackground(Void... args) {
			// Each failing step returns its code at once, so later steps run only after the
			// earlier ones succeed; for example, a failed config copy returns
			// CREATE_CONFIG_DIR_ERROR before the SD card is checked.
			if (!Common.copyConfig(mActivity)) {
				return CREATE_CONFIG_DIR_ERROR;
			} else {
				// Without a ready SD card the task ends with CREATE_IMG_DIR_ERROR, the same code
				// as a failed mkdir.
				if (Common.isSDCardReady()) {
					String sdCardPath = Common.getSdDirectory() + "/ailexing";
					File dir = new File(sdCardPath);
					// The parent directory is created first because mkdir makes only one level, so
					// the images directory below it cannot be made without it.
					if (!dir.exists()) {
						if (!dir.mkdir()) {
							return CREATE_IMG_DIR_ERROR;
						}
					}

					String imgPath = Common.getSdDirectory() + "/ailexing/images";
					File imgDir = new File(imgPath);
					if (!imgDir.exists()) {
						if (!imgDir.mkdir()) {
							return CREATE_IMG_DIR_ERROR;
						}
					}
					// The image directory is stored under "img_dir" as imgPath plus a trailing
					// "/".
					Configure configure = new Configure();
					configure.setKey("img_dir");
					configure
							.setValues(imgPath + "/");
					configureDao.insertOrUpdateConfigure(configure);

					// 读取配置文件
					GalrebexHttpApi phttp = new GalrebexHttpApi(mActivity,
							GalrebexHttpApi.FIRST_CONFIG_URL);
					// Each returned entry is upserted by key, so existing keys are overwritten and
					// new ones are added; a null list triggers one retry against
					// SECOND_CONFIG_URL.
					List<Configure> list = phttp.getProperty();
					if (list != null) {
						for (Configure entry : list) {
							configureDao.insertOrUpdateConfigure(entry);
						}
					} else {
						// 重试一次
						phttp = new GalrebexHttpApi(mActivity,
								GalrebexHttpApi.SECOND_CONFIG_URL);
						list = phttp.getProperty();
						if (list != null) {
							for (Configure entry : list) {
								configureDao.insertOrUpdateConfigure(entry);
							}
						} else {

							// Both configuration sources returned null; NET_ERROR still leads to
							// the main screen after a toast.
							return NET_ERROR;

						}
					}

					// 注册上传,
					configure = configureDao.fetchConfigure("client_id");

					// Registration runs only when the client_id row is missing or its value is
					// empty, so once a non-empty id is stored, later launches skip the request.
					if (configure == null || "".equals(configure.getValues())) {

						// 手机识别号
						String imsi = Common.getIMSIOrIMEI(mActivity);
						// 请求服务器注册地址
						String path = String
								.format("/client/get_id/?phone_id=%1$s&pro_ch=%2$s&pf=android&ve=%3$s",
										imsi, "032310", "1.0.9");
						// The request path carries the phone identifier from getIMSIOrIMEI along
						// with fixed values for pro_ch and ve.
						phttp = new GalrebexHttpApi(mActivity, path,
								GalrebexHttpApi.UrlType.REGISTER_URL);

						try {
							String cid = phttp.getClientId();
							Configure config = new Configure();
							config.setKey("client_id");
							config.setValues(cid);
							configureDao.insertOrUpdateConfigure(config);
						} catch (IOException e) {
							// An IOException aborts startup with NET_ERROR before any client_id is
							// stored, so the next launch tries registration again.
							return NET_ERROR;
						}
					}

					String latestVersion = configureDao.fetchConfigure(
							"version").getValues();
					// A non-empty version that Common.isVersion rejects yields UPDATE_VERSION; a
					// null or empty value skips the prompt.
					if (latestVersion != null && !latestVersion.equals("")
							&& !Common.isVersion(latestVersion)) {
						return UPDATE_VERSION;
					}
					
					//检测用户登录
					if(!GalrebexApplication.mPrefs.getString("id", "").equals("")){
						GalrebexHttpApi httpApi = new GalrebexHttpApi(context, GalrebexHttpApi.LOGIN_URL, GalrebexHttpApi.UrlType.LOGIN);
						ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
						param.add(new BasicNameValuePair("user_id", GalrebexApplication.mPrefs.getString("idstr", "")));
						param.add(new BasicNameValuePair("imsi", Common.getIMSI(context)));
						param.add(new BasicNameValuePair("imei", Common.getIMEI(context)));
						param.add(new BasicNameValuePair("platform_type", GalrebexApplication.mPrefs.getString("platform_type", "")));
						try {
							String respone = httpApi.postUserLogin(context, param);
							System.out.println(respone + "----->>>>");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return START_MAIN;
				} else {
					return CREATE_IMG_DIR_ERROR;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, where onTaskComplete may start activities and show dialogs.
			if (mActivity != null) {
				mActivity.onTaskComplete(result);
			}

		}
		
		
	}
	
	/**
	 * Created together with the activity; onTaskComplete posts UPDATE_VERSION to it.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPDATE_VERSION:
					// The stored "updateNew" text has its literal backslash-n pairs turned into
					// real line breaks, so "a\nb" written as four characters is shown on two
					// lines.
					String updateMessage=String.valueOf(configureDao.fetchConfigure("updateNew").getValues()).replace("\\n", "\n");
					Intent intent = ConfirmDialog.createIntent(WelcomeActivity.this,updateMessage,DialogCommon.NEWVERSION,R.string.download_rightnow,R.string.longlongago);
					startActivityForResult(intent,DialogCommon.MAIN_UPDATE_VERSION);
					break;
			}
		}
		
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the whole process, including while the startup task is still running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
			return true;
		}
		return false;
	}

}
