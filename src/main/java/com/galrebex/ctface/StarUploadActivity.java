/*
 * Takes the photo path passed in the launching intent, shows the photo, and runs face detection on
 * a worker thread while a looping scan-line animation and an optional scanning sound play. Worker
 * threads never touch views; they post result codes to MyHandler, which runs on the main thread
 * and dispatches to startFaceDetector, faceFound, noFaceFound, netError or showStartResult. A
 * found face is written back to the same file and uploaded by UploadImageThread to the match
 * search endpoint. On success the activity opens StarInfoActivity and, when a user id is stored,
 * posts the match through UserUpdateTask. Each failure path stops the scan through closeAnim and
 * turns the single button into a retake or retry action; a retake restarts this activity with the
 * new photo path.
 */
package com.galrebex.ctface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.common.Common;
import com.galrebex.common.NetworkControl;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.data.StarInfo;
import com.galrebex.util.ErrorMsg;
import com.galrebex.util.HistoryMsg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint({ "NewApi", "NewApi" })
public class StarUploadActivity extends BaseActivity {

	public static final String TAG = StarUploadActivity.class.getSimpleName();
	// Intent extra key for the search record id passed to StarInfoActivity.
	public static final String RECORDID = "recordId";
	/**
	 * 检测到图片中有人脸
	 */
	private static final int FACE_FOUND = 10006;
	/**
	 * 拍照请求码
	 */
	private static final int SNAP_REQUEST = 10001;
	/**
	 * 检测图片中是否有人脸
	 */
	private static final int STAR_FACE_DETECTOR = 10001;

	/**
	 * 该图片未检测到人脸
	 */
	private static final int NOT_FACE_FOUND = 10003;

	// Posted by UploadImageThread when the upload call throws.
	private static final int NET_ERROR = 10012;
	
	// Carries the HistoryMsg from the upload in msg.obj.
	private static final int SHOW_STAR_RESULT = 10015;

	private View starUploadImgLayout = null;
	private View starUploadHelpLayout = null;
	private View scan_image_bg;
	private View scan_image_up_bg;

	private ImageView uploadImage;

	private TextView uploadMessage;
	private ImageView starupload_line_img;

	private MyHandler handler;

	// Photo file path: read from the intent, restored after recreation, overwritten by
	// FaceDetectorThread with the face bitmap, uploaded, and replaced with a new path when the
	// user retakes.
	private String imgPath = null;

	private Button btn_uploading_Image = null;
	/*
	 * 扫描线动画
	 */
	private TranslateAnimation animationUp;
	// The end listener of each animation starts the other while cancel is false, so the line
	// sweeps down and back without end.
	private TranslateAnimation animationDown;

	// Static, so it is shared by every instance of this activity; null means no sound exists, and
	// startFaceDetector only creates a player when it is null.
	private static MediaPlayer mediaPlayer = null;

	// Set by closeAnim to stop the two animations from restarting each other; cleared by
	// startFaceDetector.
	private boolean cancel = false;

	boolean musicsetting = true;
	// True only when onPause paused a playing player, so onResume restarts only sound that it
	// stopped itself.
	boolean pause = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.starupload_activity);
		 
		// Sound is on unless the music_setting flag in these preferences is false.
		SharedPreferences  musicCheacksp= getSharedPreferences("musicCheack", MODE_PRIVATE);
		musicsetting=musicCheacksp.getBoolean("music_setting", true);
		
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_name))
				.setText(R.string.upload_title);
		Bundle extras = getIntent().getExtras();
		// Read under the same EXTRA_OUTPUT key that onActivityResult uses when it restarts this
		// activity.
		imgPath = extras.getString(MediaStore.EXTRA_OUTPUT);
		btn_uploading_Image = (Button) findViewById(R.id.btn_uploading_Image);
		scan_image_bg = findViewById(R.id.scan_image_bg);
		scan_image_up_bg = findViewById(R.id.scan_image_up_bg);
		starUploadImgLayout = findViewById(R.id.starupload_upload_img_layout);

		starUploadHelpLayout = findViewById(R.id.starupload_help_layout);

		uploadMessage = (TextView) findViewById(R.id.starupload_upload_message);
		uploadImage = (ImageView) findViewById(R.id.starupload_upload_picture);
		starupload_line_img = (ImageView) findViewById(R.id.starupload_line_img);

		// This background is the frame animation started by animationUp's onAnimationStart.
		starupload_line_img.setBackgroundResource(R.drawable.scan_line_anim);

		// A path saved by onSaveInstanceState takes priority over the intent's path after
		// recreation.
		if (savedInstanceState != null) {
			// if image path saved, use it
			imgPath = savedInstanceState.getString("imgPath");
		}

		// 需在主线程中
		handler = new MyHandler(this);
		
		Display display = getWindowManager().getDefaultDisplay();
		GalrebexApplication.mImageLoader.getImageManager().compressImage(imgPath, 100, display);
		uploadImage.setImageBitmap(BitmapFactory.decodeFile(imgPath));
		// Detection runs off the main thread; the thread's first message starts the scan effect on
		// the main thread.
		new Thread(new FaceDetectorThread()).start();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes only sound that onPause paused.
		if(pause && mediaPlayer!=null){
			mediaPlayer.start();
			pause = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			pause = true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("imgPath", imgPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful snap with a known path restarts the flow: a fresh instance gets the
		// new path and runs detection from onCreate, and this one finishes.
		if (SNAP_REQUEST == requestCode
				&& resultCode == android.app.Activity.RESULT_OK
				&& imgPath != null) {
			Intent intent = new Intent();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgPath);
			intent.setClass(StarUploadActivity.this, StarUploadActivity.class);
			startActivity(intent);
			finish();
		}

	}

	// Runs on the main thread, from MyHandler or the retry button: clears cancel, starts the
	// looping sound when it is enabled and no player exists, shows the scan overlays and starts
	// the sweep.
	private void startFaceDetector() {
		cancel = false;
		if(musicsetting && mediaPlayer == null){
			mediaPlayer = MediaPlayer.create(this, R.raw.scanning);
			mediaPlayer.setLooping(true);
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}

		scan_image_bg.setVisibility(View.VISIBLE);
		scan_image_up_bg.setVisibility(View.VISIBLE);
		starupload_line_img.setVisibility(View.VISIBLE);
		// Moves the line from 0 to face_image_doubleheight on the y axis in one second;
		// animationDown reverses it, and fill-after holds the line at each end position.
		animationUp = new TranslateAnimation(0.0f, 0.0f, 0.0f,
				getResources().getDimension(R.dimen.face_image_doubleheight));
		animationUp.setDuration(1000);
		animationUp.setFillEnabled(true);
		animationUp.setFillAfter(true);
		animationUp.setInterpolator(new AccelerateInterpolator());
		animationDown = new TranslateAnimation(0.0f, 0.0f, getResources()
				.getDimension(R.dimen.face_image_doubleheight), 0);
		animationDown.setDuration(1000);
		animationDown.setFillAfter(true);
		animationDown.setFillEnabled(true);
		animationDown.setInterpolator(new AccelerateInterpolator());
		// Both listeners are attached later in this same main-thread call, before the first pass
		// can end, so its end still starts animationDown.
		starupload_line_img.startAnimation(animationUp);
		animationDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A cancel set by closeAnim breaks the loop here.
				if (!cancel)
					starupload_line_img.startAnimation(animationUp);
			}
		});

		animationUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Clears the image so the background frame animation is visible, and restarts it
				// on every downward pass.
				AnimationDrawable animator = (AnimationDrawable) starupload_line_img
						.getBackground();
				starupload_line_img.setImageDrawable(null);
				animator.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!cancel)
					starupload_line_img.startAnimation(animationDown);
			}
		});

	}

	// Stops the scan, swaps the image layout for the help layout with the notice text converted by
	// Common.HalfToFull, and makes the button take a new photo.
	private void noFaceFound() {

		closeAnim();
		starUploadImgLayout.setVisibility(View.GONE);
		starUploadHelpLayout.setVisibility(View.VISIBLE);
		String faceNotFoundNoticeText = getString(R.string.face_not_found_notice);
		faceNotFoundNoticeText = Common.HalfToFull(faceNotFoundNoticeText);
		uploadMessage.setText(faceNotFoundNoticeText); 
		btn_uploading_Image.setVisibility(View.VISIBLE);
		btn_uploading_Image.setText(R.string.re_takepicture);
		btn_uploading_Image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new path is chosen before the camera starts so onActivityResult can hand it to
				// the restarted activity.
				imgPath = Common.getImagePath(StarUploadActivity.this);
				Common.takePicture(StarUploadActivity.this, SNAP_REQUEST,
						imgPath);

			}
		});
	}

	// Its result comes back to MyHandler as SHOW_STAR_RESULT or NET_ERROR.
	private void faceFound() {
		new Thread(new UploadImageThread()).start();

	}

	private void netError() {

		closeAnim();
		btn_uploading_Image.setVisibility(View.VISIBLE);
		uploadMessage.setText(getString(R.string.net_error));
		btn_uploading_Image.setText(R.string.re_upload);
		btn_uploading_Image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a connection, re-uploads the same imgPath without running detection again
				// and restarts the scan effect; without one, only a toast is shown.
				if (NetworkControl.getNetworkState(StarUploadActivity.this)) {
					new Thread(new UploadImageThread()).start();
					startFaceDetector();
					uploadMessage.setText(getString(R.string.repeat_upload));
					btn_uploading_Image.setVisibility(View.GONE);
				} else {
					Toast.makeText(StarUploadActivity.this,
							getString(R.string.net_error), Toast.LENGTH_LONG)
							.show();
				}

			}
		});
		return;
	}

	class FaceDetectorThread implements Runnable {
		@Override
		public void run() {
			// Posted before the slow findFace call so the scan effect starts at once.
			handler.sendEmptyMessage(STAR_FACE_DETECTOR);

			Bitmap faceBitmap = Common.findFace(imgPath);

			// write the face bitmap back to the image file

			if (faceBitmap != null) {
				// The face bitmap replaces the file's contents at a quality chosen from the
				// network type, so the later upload reads it from the same path.
				Common.writeFile(imgPath, faceBitmap,
						Common.getCompressQualityByNetType(StarUploadActivity.this));

				// The bitmap travels in msg.obj, and MyHandler shows it in uploadImage.
				Message msg = Message.obtain(handler, FACE_FOUND, faceBitmap);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(NOT_FACE_FOUND);
			}
		}
	}

	private void showStartResult(HistoryMsg result) {

		closeAnim();
		ErrorMsg error = result.msg;
		// Code 0 means a match was found; any other code shows the server's message and offers a
		// retake.
		if (error.code == 0) {
			uploadMessage.setText("搜索成功");
			StarInfoDao starInfoDao = new StarInfoDao(StarUploadActivity.this);
			// Looks up the star with the top similarity for this record in local storage.
			StarInfo starInfo = starInfoDao.fetchTopSimilarityStarInfo(result.history.getRecordId());
			
			// A non-empty stored id marks a logged-in user; only then is the match posted, by a
			// task that runs on after this activity finishes.
			String id=GalrebexApplication.mPrefs.getString("id", "");
			if (!(id.equals(""))) {
				
				UserUpdateTask userUpdate = new UserUpdateTask(this, result.history.getRecordId(),result.history.getSearchImg(), starInfo);
				userUpdate.execute();
			}
			Intent intent = new Intent();
			intent.putExtra("serchImg", result.history.getSearchImg());
			intent.putExtra(RECORDID, result.history.getRecordId());
			intent.putExtra("starInfoId", starInfo.id);
			intent.setClass(StarUploadActivity.this, StarInfoActivity.class);
			startActivity(intent);
			finish();
		} else {
			uploadMessage.setText(error.msg);
			btn_uploading_Image.setVisibility(View.VISIBLE);
			btn_uploading_Image.setText(R.string.re_takepicture);
			btn_uploading_Image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imgPath = Common.getImagePath(StarUploadActivity.this);
					Common.takePicture(StarUploadActivity.this, SNAP_REQUEST,
							imgPath);

				}

			});
		}
		return;
	}

	class UploadImageThread implements Runnable {
		@Override
		public void run() {
			HistoryMsg result = null;
			// Builds the query from the configured searchCh channel, app version, IMSI or IMEI,
			// carrier and network type.
			String versionName = ((GalrebexApplication) getApplication())
					.getVersion();
			String imsi = Common.getIMSIOrIMEI(StarUploadActivity.this);
			String nt = Common.getNetType(StarUploadActivity.this);
			String tc = Common.getTelCompany(StarUploadActivity.this);
			// On Wi-Fi the carrier is also sent as wf, so the query ends in &tc=wf&nt=wf.
			if(nt.equals("wf")){
				tc = "wf";
			}	
			ConfigureDao configureDao=new ConfigureDao();
			String urlFormat = "/search/get_match_stars/?ch=%1$s&pf=android&ve=%2$s&imsi=%3$s&tc=%4$s&nt=%5$s";
			String url = String.format(urlFormat,configureDao.fetchConfigure("searchCh").getValues(),versionName, imsi, tc,nt);
			GalrebexHttpApi api = new GalrebexHttpApi(StarUploadActivity.this,
					url, GalrebexHttpApi.UrlType.COMMON_URL);

			// Any exception becomes NET_ERROR; any returned result, success or not, goes to
			// showStartResult.
			try {
				result = api.getHistory(imgPath);
				Message msg = Message.obtain(handler, SHOW_STAR_RESULT, result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				handler.sendEmptyMessage(NET_ERROR);
			}
		}
	}

	@Override
	public void btnClickTakePicture(View view) {
		// Stops the scan and sound before the base class handles the take-picture button.
		closeAnim();
		super.btnClickTakePicture(view);
	}

	// Can run repeatedly: the player is released and nulled once, and later calls skip it. Setting
	// cancel before clearAnimation keeps the end listeners from starting another pass.
	private void closeAnim() {
		cancel = true;
		starupload_line_img.clearAnimation();
		starupload_line_img.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// Created on the main thread, so messages posted from worker threads are handled there; the
	// WeakReference keeps pending messages from holding the activity.
	static class MyHandler extends Handler {

		WeakReference<StarUploadActivity> mActivity;

		MyHandler(StarUploadActivity activity) {
			mActivity = new WeakReference<StarUploadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StarUploadActivity theActivity = mActivity.get();
			switch (msg.what) {
			case STAR_FACE_DETECTOR:
				theActivity.startFaceDetector();
				break;
			case FACE_FOUND:
				theActivity.faceFound();
				// The detected face bitmap replaces the photo shown.
				theActivity.uploadImage.setImageBitmap((Bitmap) msg.obj);
				break;
			case NOT_FACE_FOUND:
				theActivity.noFaceFound();
				break;
			case NET_ERROR:
				theActivity.netError();
				break;
			case SHOW_STAR_RESULT:
				theActivity.showStartResult((HistoryMsg) msg.obj);
				break;
			}
		}
	}

	@Override
	public void btnClickReturnBeforeActivity(View view) {
		 
		super.btnClickReturnBeforeActivity(view);
		closeAnim();
	}
	// Posts the user id, record id, star id, a fixed score of 0, both image addresses and the
	// similarity to UPDATE_URL; a failure is only printed.
	private static class UserUpdateTask extends AsyncTask<Void, Void, Void>{

		private StarUploadActivity  mActivity;
		private String recordId;
		private String serchImg;
		private StarInfo starInfo;
		 
		public UserUpdateTask(StarUploadActivity mActivity,String recordId,String serchImg,StarInfo starInfo) {
			super();
			this.mActivity = mActivity;
			this.starInfo = starInfo;
			this.recordId = recordId;
			this.serchImg = serchImg;
		}

		@Override
		protected void onPreExecute() {
		
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			GalrebexHttpApi uploadApi = new GalrebexHttpApi(mActivity, GalrebexHttpApi.UPDATE_URL,GalrebexHttpApi.UrlType.LOGIN);
			ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
			param.add(new BasicNameValuePair("user_uid", GalrebexApplication.mPrefs.getString("id", "")));
			param.add(new BasicNameValuePair("record_id", recordId));
			param.add(new BasicNameValuePair("star_id", starInfo.id));
			param.add(new BasicNameValuePair("score", "0"));
			param.add(new BasicNameValuePair("user_image", serchImg));
			param.add(new BasicNameValuePair("star_image", starInfo.getImgAddr()));
			param.add(new BasicNameValuePair("similarity", String.valueOf(starInfo.getSimilarity())));
			try {
				uploadApi.postUserUpdate(mActivity, param);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed=false;
		// Back finishes and stops the scan and sound; other keys are left unconsumed.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {			
            finish();
			closeAnim();
            consumed=true;
			} 
        return consumed;
	}
}
