/*
 * Shows how a user's photo matches one star record, with the similarity, the star's web page and a
 * social feed, and lets the user submit the match to a ranking. onCreate loads the history and
 * star records from local DAOs using the two intent extras, then chooses a path from
 * starInfo.jointop_index: zero shows the join button, and any other value starts GetJoinTopTask to
 * fetch the saved ranking status. The join button checks three account records and opens a name
 * dialog; onActivityResult then runs JoinTopTask with that name. Both tasks report back on the UI
 * thread through result codes, and onTaskComplete stores the join locally so later visits take the
 * status path.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dao.HistoryDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.History;
import com.galrebex.data.JoinTop;
import com.galrebex.data.StarInfo;
import com.galrebex.data.Weibo;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.fragment.WeiboFragment;
import com.galrebex.image.SimpleImageLoader;
import com.galrebex.view.CustomWebView;

import java.net.URLEncoder;
import java.util.List;

/**
 * Provides functions:
 * 1. Display star's info
 * 2. Join top
 * 3. User can share his photo to social network website
 */
public class StarInfoActivity extends FragmentActivity {

  public static final boolean DEBUG = false;
  public static final String TAG = StarInfoActivity.class.getSimpleName();

  /**
   * Intent extra keys read in onCreate. Both must identify existing records, because starInfo is
   * dereferenced right after it is fetched.
   */
  public static final String RECORDID = "recordId";
  public static final String STARINFOID = "starInfoId";
  /**
   * Result codes returned by the tasks' doInBackground and switched on in onTaskComplete and
   * onGetTaskComplete. SNAP_REQUEST is a request code checked in onActivityResult.
   */
  private static final int NET_ERROR = 10000;
  private static final int SHOW_JOINTOP_RESULT = 10003;
  public static final int SHOW_IMG = 10006;
  private static final int SNAP_REQUEST = 10001;

  /**
   * Static so the static JoinTopTask can read it on its worker thread. It is assigned in onCreate,
   * before the join button can start that task.
   */
  private static ConfigureDao configureDao;
  private StarInfoDao starInfoDao;

  private History history = null;
  private StarInfo starInfo = null;

  private Button joinTopBtn = null;
  private TextView joinTopResult = null;
  private TextView simiText = null;
  private TextView starText = null;
  private ImageView starImg = null;

  private CustomWebView resultWebView = null;

  private TextView star_vs_star_text;
  /**
   * Copied from starInfo. Zero means this match has not been submitted; onTaskComplete writes 1 to
   * the stored record after a successful join.
   */
  private int jointop_index;
  /**
   * Request code for the name dialog; onActivityResult matches it to start JoinTopTask.
   */
  private int JIONTOP = 10002;

  private String recordId = null;
  private String starInfoId = null;
  /**
   * Survives recreation through onSaveInstanceState and is passed to the upload screen after a
   * SNAP_REQUEST result.
   */
  public String imgPath = null;
  /**
   * Updated only by the drawer listeners; onKeyDown reads it so Back closes an open drawer before
   * leaving the screen.
   */
  private boolean drawerOpen = false;
  private SlidingDrawer slider_zk_info;
  private Button music_btn;
  private Animation animation;

  private DomobAdView mAdview320x50;
  /**
   * Kept so onDestroy can dismiss its progress dialog if the activity goes away while the task
   * runs.
   */
  private JoinTopTask joinTopTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.starinfo_activity);
    // add advertisement.
    RelativeLayout mAdContainer = (RelativeLayout) this.findViewById(R.id.adcontainer);
    // create 320x50 ad view
    mAdview320x50 = new DomobAdView(this, getString(R.string.duomeng_key), "320x50");//可设置广告的尺寸
    // 设置用户信息
    mAdview320x50.setKeyword("game");
    mAdview320x50.setUserGender("male");
    mAdview320x50.setUserBirthdayStr("2013-03-08");
    mAdview320x50.setUserPostcode("123456");
    mAdContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    mAdview320x50.setGravity(Gravity.CENTER_HORIZONTAL);
    mAdContainer.addView(mAdview320x50);
    
    findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.title_name)).setText(R.string.star_title);

    // Restores the path saved by onSaveInstanceState; on a first launch imgPath stays null.
    if (savedInstanceState != null) {
      imgPath = savedInstanceState.getString("imgPath");
    }
    Intent intent = getIntent();
    recordId = intent.getStringExtra(RECORDID);
    starInfoId = intent.getStringExtra(STARINFOID);
    joinTopBtn = (Button) findViewById(R.id.starinfo_join_top_btn);
    joinTopBtn.setOnClickListener(joinTopClickListener);
    joinTopResult = (TextView) findViewById(R.id.starinfo_join_result);
    resultWebView = (CustomWebView) findViewById(R.id.starinfo_webview);
    star_vs_star_text = (TextView) findViewById(R.id.star_name);

    HistoryDao historyDao = new HistoryDao(this);
    history = historyDao.fetchHistory(recordId);

    starInfoDao = new StarInfoDao(this);
    // The star record is looked up by both ids; jointop_index and name are read from it at once,
    // so it must not be null.
    starInfo = starInfoDao.fetchStarInfo(starInfoId, recordId);
    jointop_index = starInfo.jointop_index;
    star_vs_star_text.setText(starInfo.name);

    // Both helpers read the starInfo field, so they must run after it has been loaded above.
    showUserImg(history);
    showStarVS(starInfo);

    // Zero lets the user join; any other value means the match was already submitted, so the
    // stored ranking status is fetched instead of offering the button.
    if (jointop_index == 0) {
      joinTopBtn.setVisibility(View.VISIBLE);
    } else {
      joinTopBtn.setVisibility(View.GONE);
      joinTopResult.setVisibility(View.VISIBLE);
      GetJoinTopTask task = new GetJoinTopTask(StarInfoActivity.this, starInfo);
      task.execute();
    }
    // Assigned after GetJoinTopTask starts, which is fine because only JoinTopTask reads it.
    configureDao = new ConfigureDao();
    resultWebView.initWebView(starInfo.url);

    slider_zk_info = (SlidingDrawer) findViewById(R.id.slider_zk_info);
    
    music_btn=(Button)findViewById(R.id.music_btn);
    
    animation = AnimationUtils.loadAnimation(this, R.anim.music_btn_anim);
    
    music_btn.setAnimation(animation);
    
    //添加关闭时监听器  
    slider_zk_info.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

      // Restarts the music button animation once the drawer closes and clears the flag checked by
      // onKeyDown.
      public void onDrawerClosed() {
    	  drawerOpen=false;
    	  music_btn.setAnimation(animation);
      }
    });

    //添加打开时监听器  
    slider_zk_info.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

      // Stops the animation while the drawer is open and sets the flag so Back closes the drawer
      // first.
      public void onDrawerOpened() {
    	  drawerOpen=true;
    	  music_btn.clearAnimation();
      }
    });
    
    View starinfo_vs = findViewById(R.id.star_info_vs);
    
    // The weibo fragment is added last because it needs the loaded starInfo and the VS view. It
    // replaces the copy that a recreation restores without them.
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    WeiboFragment weiboFragment = new WeiboFragment(StarInfoActivity.this, starInfo, starinfo_vs);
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
    // progressDialog stays null until JoinTopTask.onPreExecute runs, so both checks are needed.
    if (joinTopTask != null && joinTopTask.progressDialog != null) {
      joinTopTask.progressDialog.dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("imgPath", imgPath);
  }

  /**
   * Puts the user's image from the history record's left path next to the star image. The star
   * image here comes from the starInfo field, not a parameter.
   */
  private void showUserImg(History history) {
    TextView userText = (TextView) findViewById(R.id.star_vs_user_text);
    userText.setText(getString(R.string.star_user));
    ImageView userImg = (ImageView) findViewById(R.id.star_vs_user_img);
    userImg.setImageURI((Uri.parse(history.getLeftpath())));
    ImageView star_image = (ImageView) findViewById(R.id.star_image);
    setStarImg(star_image, starInfo.imgAddr);
  }

  private void showStarVS(StarInfo starInfo) {
    simiText = (TextView) findViewById(R.id.star_vs_simi_text);
    // The cast drops any fraction, so a similarity of 87.6 shows as "87%".
    simiText.setText((int) starInfo.similarity + "%");
    starText = (TextView) findViewById(R.id.star_vs_star_text);
    starText.setText(starInfo.name);
    starImg = (ImageView) findViewById(R.id.star_vs_star_img);
    setStarImg(starImg, starInfo.imgAddr);
  }

  private void setStarImg(ImageView starImageView, String starPath) {
    String starImageUrl = starPath;
    // An empty or null address is skipped, and the view keeps whatever image its layout gave it.
    if (!TextUtils.isEmpty(starImageUrl)) {
      SimpleImageLoader.display(starImageView, starImageUrl, SimpleImageLoader.NORMAL_IMG);
    }
  }

  /**
   * Handles JoinTopTask's result. On success it swaps the button for the result text, colours the
   * rank and the total in red, and saves jointop_index = 1 and the returned ranking_id, so the
   * next visit fetches status instead.
   */
  private void onTaskComplete(int result, JoinTop joinTop) {
    switch (result) {
      case NET_ERROR:
        Toast.makeText(StarInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT)
            .show();
        break;
      case SHOW_JOINTOP_RESULT:
        joinTopBtn.setVisibility(View.GONE);
        joinTopResult.setVisibility(View.VISIBLE);
        String text = String.format(getResources().getString(R.string.jointop_tip_one),
            joinTop.top, joinTop.amount);
        SpannableStringBuilder style = new SpannableStringBuilder(text);

        // The offsets assume the formatted tip has one character before the rank and ten fixed
        // characters between rank and total. For example, top = 12 and amount = 340 colour [1,3)
        // and [13,16).
        style.setSpan(new ForegroundColorSpan(Color.RED), 1, String.valueOf(joinTop.top).length()+1,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.RED), String.valueOf(joinTop.top).length()+11,
            String.valueOf(joinTop.top).length()+String.valueOf(joinTop.amount).length()+11,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        joinTopResult.setText(style);

        ContentValues values = new ContentValues();
        values.put("jointop_index", 1);
        values.put("ranking_id", joinTop.ranking_id);
        starInfoDao.updateStarInfo(starInfo.id, starInfo.recordId, values);
        break;
      default:
        break;
    }
  }

  /**
   * Handles GetJoinTopTask's result. It always colours the rank and total, and adds a second line
   * with the average score and score count only when at least one score exists.
   */
  private void onGetTaskComplete(int result, JoinTop joinTop) {
    switch (result) {
      case NET_ERROR:
        Toast.makeText(StarInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT)
            .show();
        break;
      case SHOW_JOINTOP_RESULT:
        String jointext = String.format(getResources().getString(R.string.jointop_tip_one),
            joinTop.top, joinTop.amount);
        int topLength = String.valueOf(joinTop.top).length();
        int amountLength = String.valueOf(joinTop.amount).length();
        // A score_count of 0 skips the second line, so only the rank text is shown.
        if(joinTop.score_count != 0){
          String scoretext = String.format(getResources().getString(R.string.jointop_tip_two),
              joinTop.avg_score, joinTop.score_count);
          int avg_scoreLength = String.valueOf(joinTop.avg_score).length();
          int score_countLength = String.valueOf(joinTop.score_count).length();
          String text = new StringBuilder(jointext).append("\n").append(scoretext).toString();
          SpannableStringBuilder style = new SpannableStringBuilder(text);
          style.setSpan(new ForegroundColorSpan(Color.RED), 1, topLength+1,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          style.setSpan(new ForegroundColorSpan(Color.RED), topLength+11,
              topLength+amountLength+11,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          // The second-line offsets add the newline and the tip's fixed text. With top = 12,
          // amount = 340, an avg_score printing as 4.5 and score_count = 7, the spans are [17,20)
          // and [28,29).
          style.setSpan(new ForegroundColorSpan(Color.RED), topLength+amountLength+12,
              topLength+amountLength+avg_scoreLength+12,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          style.setSpan(new ForegroundColorSpan(Color.RED), topLength+amountLength+avg_scoreLength+20,
              topLength+amountLength+score_countLength+avg_scoreLength+20,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          joinTopResult.setText(style);
        }else {
          SpannableStringBuilder style = new SpannableStringBuilder(jointext);

          style.setSpan(new ForegroundColorSpan(Color.RED), 1, topLength+1,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          style.setSpan(new ForegroundColorSpan(Color.RED), topLength+11,
              topLength+amountLength+11,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          joinTopResult.setText(style);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reads the account records at fixed positions 0, 1 and 2, so at least three must exist. If any
   * has status 1, it opens the name dialog for JIONTOP. If all three are 0, it opens settings and
   * shows the authorization tip. Any other mix of values does nothing.
   */
  View.OnClickListener joinTopClickListener = new View.OnClickListener() {

    public void onClick(View v) {
      WeiboDao weiboDao = new WeiboDao(StarInfoActivity.this);
      List<Weibo> weiboList = weiboDao.fetchWeibos();
      Weibo qqweibo = weiboList.get(1);
      Weibo sinaweibo = weiboList.get(0);
      Weibo renren = weiboList.get(2);
      if ((qqweibo.getStatus() == 1) || (sinaweibo.getStatus() == 1) || (renren.getStatus() == 1)) {
        Intent intent = new Intent();
        intent.setClass(StarInfoActivity.this, DialogJionTop.class);
        startActivityForResult(intent, JIONTOP);
        overridePendingTransition(R.anim.avtivity_jumpin_anim, R.anim.avtivity_jumpout_anim);
      } else if ((qqweibo.getStatus() == 0) && (sinaweibo.getStatus() == 0) && (renren.getStatus() == 0)) {
        Intent intent = new Intent();
        intent.setClass(StarInfoActivity.this, SettingActivity.class);
        startActivity(intent);
        Toast.makeText(StarInfoActivity.this,
              getResources().getString(R.string.authorization_tip),
              Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Fetches the stored ranking status for this star's ranking_id and star id. Any exception in
   * building the request or calling the server yields NET_ERROR; onPostExecute then passes the
   * code and joinTop to the activity on the UI thread.
   */
  private static class GetJoinTopTask extends AsyncTask<Void, Void, Integer> {

    private StarInfo starInfo;

    private JoinTop joinTop;
    private StarInfoActivity mActivity;

    /**
     * Keeps a strong reference to the activity for the life of the task, so results are always
     * delivered to that instance.
     */
    public GetJoinTopTask(StarInfoActivity activity, StarInfo starInfo) {
      this.mActivity = activity;
      this.starInfo = starInfo;

    }

    protected void onPreExecute() {}

    protected Integer doInBackground(Void... params) {

      try {
        String url = String.format("/ranking/status/?rank_id=%1$s&star_id=%2$s",
            starInfo.ranking_id, starInfo.id);
        GalrebexHttpApi httpApi = new GalrebexHttpApi(mActivity, url, GalrebexHttpApi.UrlType.COMMON_URL);
        joinTop = httpApi.getjoinStarTop(mActivity);
      } catch (Exception e) {
        return NET_ERROR;
      }

      return SHOW_JOINTOP_RESULT;
    }

    protected void onPostExecute(Integer result) {
      mActivity.onGetTaskComplete(result, joinTop);
    }

  }

  /**
   * Submits the match to the ranking. params[0] is the user name from the name dialog, and the
   * spinner shown in onPreExecute blocks the screen until onPostExecute.
   */
  private static class JoinTopTask extends AsyncTask<String, Void, Integer> {

    private StarInfo starInfo;
    private History history;
    private JoinTop joinTop;
    private ProgressDialog progressDialog;
    private StarInfoActivity mActivity;

    public JoinTopTask(StarInfoActivity activity, StarInfo starInfo, History history) {
      this.mActivity = activity;
      this.starInfo = starInfo;
      this.history = history;
    }

    protected void onPreExecute() {
      String joinTopMsg = String.format(mActivity.getString(R.string.joining_top),
          starInfo.name);
      // The final false makes the dialog non-cancelable, so the user cannot dismiss it while the
      // request runs.
      progressDialog = ProgressDialog.show(mActivity, "", joinTopMsg, true, false);
    }

    protected Integer doInBackground(String... params) {

      // 获取客户端版本
      String clientVersion = ((GalrebexApplication) mActivity.getApplication()).getVersion();
      try {
        // The name is URL-encoded as UTF-8 because it goes into the query string. An encoding
        // failure, like a failed config lookup or request, is reported as NET_ERROR.
        String userName = URLEncoder.encode(params[0], "UTF-8");
        String url = String
            .format(
                "/ranking/join_top/?ch=%1$s&pf=android&ve=%2$s&star_id=%3$s&img_id=%4$s&search_img=%5$s&simi=%6$s&username=%7$s",
                configureDao.fetchConfigure("searchCh").getValues(),
                clientVersion, starInfo.id, starInfo.imgId, history.getSearchImg(),
                starInfo.similarity, userName);
        GalrebexHttpApi httpApi = new GalrebexHttpApi(mActivity, url, GalrebexHttpApi.UrlType.COMMON_URL);
        joinTop = httpApi.joinStarTop(mActivity);
      } catch (Exception e) {
        return NET_ERROR;
      }

      return SHOW_JOINTOP_RESULT;
    }

    /**
     * The result is shown before the dialog is dismissed. The dialog was made non-cancelable, so
     * only this and the activity's onDestroy remove it.
     */
    protected void onPostExecute(Integer result) {
      mActivity.onTaskComplete(result, joinTop);
      if (progressDialog.isShowing()) {
        progressDialog.cancel();
      }
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A photo result is used only when imgPath was set. This screen then hands the path to the
    // upload activity, finishes and releases the web view.
    if (SNAP_REQUEST == requestCode && resultCode == Activity.RESULT_OK) {
        if (imgPath != null) {
          Intent intent = new Intent();
          intent.putExtra(MediaStore.EXTRA_OUTPUT, imgPath);
          intent.setClass(this, StarUploadActivity.class);

          startActivity(intent);
          finish();
          clear();
        }
    }else if(JIONTOP == requestCode && resultCode == DialogJionTop.JIONTOP_BACK){
      // The name dialog must return an Intent with a "name" extra; it becomes params[0] of
      // JoinTopTask.
      String name = data.getExtras().getString("name");
      joinTopTask = new JoinTopTask(StarInfoActivity.this, starInfo, history);
      joinTopTask.execute(name);
    }else if(5 == requestCode && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE){
      Intent intent = new Intent();
      intent.setClass(StarInfoActivity.this, HistorySetting.class);
      startActivityForResult(intent, DialogCommon.HISTORYSETTING);
    }
  }

  /**
   * Stops and clears the web view, then nulls the field so later calls, such as close after an
   * upload hand-off, skip it.
   */
  private void clear() {
    if (resultWebView != null) {
      resultWebView.stopLoading();
      resultWebView.clearCache(true);
      resultWebView.clearView();
      resultWebView = null;
    }
  }

  private void close() {
    clear();
    finish();
  }

  /**
   * Closes the drawer before leaving, then plays the backward transition.
   */
  public void btnClickReturnBeforeActivity(View view) {
	slider_zk_info.close();
    close();   
    overridePendingTransition(R.anim.avtivity_jumpin_back_anim, R.anim.avtivity_jumpout_back_anim);
  }
 
  /**
   * Back is always consumed: it closes an open drawer, otherwise it leaves the screen. Other keys
   * return false without calling the superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    if(drawerOpen){
    slider_zk_info.animateClose();
    }else{
      close();
      overridePendingTransition(R.anim.avtivity_jumpin_back_anim, R.anim.avtivity_jumpout_back_anim);
    }
      return true;
    }
    return false;
  }
  
}
