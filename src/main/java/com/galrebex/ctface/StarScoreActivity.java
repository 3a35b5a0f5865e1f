/*
 * Shows one user-versus-star match passed in through the intent, lets the user rate it with a
 * rating bar, and posts that rating to the server. onCreate reads the "URL", "STARTOP" and "name"
 * extras, fills the match views through showStarView and loads the URL into the embedded web view.
 * The submit button starts PostScoreTask, which sends the integer rating off the UI thread and
 * hands its outcome back to onTaskComplete. There, a non-empty reply refreshes the count and
 * average and hides the rating controls. The drawerOpen flag, kept in step by the drawer
 * listeners, decides what the back key does.
 */
package com.galrebex.ctface;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.common.Common;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.StarTop;
import com.galrebex.image.SimpleImageLoader;
import com.galrebex.view.CustomWebView;

import java.util.Map;

public class StarScoreActivity extends BaseActivity {

    public static final String TAG = StarScoreActivity.class.getSimpleName();
    
    public static final boolean DEBUG = false;

    /**
     * Result codes passed from PostScoreTask.doInBackground to onTaskComplete; NET_ERROR means
     * building or sending the request threw.
     */
    private static final int NET_ERROR = 10000;
    
    private static final int SHOW_JOINTOP_RESULT = 10003;
    
    public static final int SHOW_IMG = 10006;
    
    public static final String RECORDID = "recordId";
    
    public static final String STARINFOID = "starInfoId";

    private DomobAdView mAdview320x50;
    
    private Animation animation;
    
    private SlidingDrawer slider_zk;
    
    private Button starsorce_music_btn;
    
    private Button postScoreBtn = null;

    private TextView star_score_number = null;

    private TextView star_score_average = null;
    
    private TextView simiText = null;
    
    private TextView starText = null;
    
    private ImageView starImg = null;
    
    private RatingBar star_score_rating = null;
    
    private TextView starRatingNotice = null;
    
    private CustomWebView resultWebView = null;
    
    private String url = null;
    
    private StarTop starTop = null;
    
    private String starName = null;
    
    private boolean drawerOpen = false;
    
    private String imgPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starscore_activity);
        
        //ad banner
        RelativeLayout mAdContainer = (RelativeLayout) findViewById(R.id.adcontainer);
        mAdview320x50 = new DomobAdView(this, getString(R.string.duomeng_key), "320x50");
        mAdContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        mAdview320x50.setGravity(Gravity.CENTER_HORIZONTAL);
        mAdview320x50.setKeyword("game");
        mAdview320x50.setUserGender("male");
        mAdview320x50.setUserBirthdayStr("2013-03-08");
        mAdview320x50.setUserPostcode("123456");
        mAdContainer.addView(mAdview320x50);
        
        
        starsorce_music_btn = (Button)findViewById(R.id.starsorce_music_btn);
        animation = AnimationUtils.loadAnimation(this, R.anim.music_btn_anim);
        starsorce_music_btn.setAnimation(animation);

        ((TextView) findViewById(R.id.title_name)).setText(R.string.star_score_title);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        slider_zk = (SlidingDrawer) findViewById(R.id.slider_zk);
        // These two listeners keep drawerOpen matching the drawer's state for onKeyDown, and they
        // stop the music button's animation while the drawer is open and set it again on close.
        slider_zk.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				drawerOpen = false;
				starsorce_music_btn.setAnimation(animation);
			}
		});
        slider_zk.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				drawerOpen = true;
				starsorce_music_btn.clearAnimation();
			}
		});        
        // These are the extras StarTopActivity puts on its intent; starTop must be read before
        // showStarView, which dereferences it.
        Bundle myExtras = getIntent().getExtras();
        url = myExtras.getString("URL");
        starTop = myExtras.getParcelable("STARTOP");
        starName = myExtras.getString("name");
        showStarView();
        postScoreBtn = (Button) findViewById(R.id.star_score_simbit);
        postScoreBtn.setOnClickListener(joinTopClickListener);
        resultWebView = (CustomWebView) findViewById(R.id.star_score_webview);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_stove_progressbar);
        resultWebView.initWebView(url, progressBar);
        
        //从意外中恢复
        if(savedInstanceState != null){
        	// Restores the path written by onSaveInstanceState when the activity is recreated.
        	imgPath = savedInstanceState.getString("imgPath");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The web view is stopped, its cache cleared and the view destroyed before the field is
        // nulled, so this block runs at most once.
        if(resultWebView != null){
            resultWebView.stopLoading();
            resultWebView.clearCache(true);
            resultWebView.clearView();
            resultWebView.destroy();
            resultWebView = null;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("imgPath", imgPath);
    }
    
    /**
     * 显示评分人数和评分平均值
     * @param count
     * @param avg
     */
    private void showCountrAndAvg(String count,String avg){
        // The number format string is expected to place count at offset 2, so characters 2 to
        // count.length()+2 are colored red; for count "37" that is indices 2 to 4. The average
        // uses offset 4 in the same way.
        star_score_number = (TextView) findViewById(R.id.star_score_number);
        String number = getString(R.string.star_score_number);
        number = String.format(number, count);
        star_score_number.setText(number);
        Common.setPartTextColor(star_score_number,number,2,count.length()+2,Color.RED);
        star_score_average = (TextView) findViewById(R.id.star_score_average);
        String average= getString(R.string.star_score_average);
        average = String.format(average, avg);
        Common.setPartTextColor(star_score_average,average,4,avg.length()+4,Color.RED);
    }

    private void showStarView() {
        showCountrAndAvg(starTop.count+"", Common.getResult(starTop.score));
        TextView userText = (TextView) findViewById(R.id.star_vs_user_text);
        userText.setSelected(true);
        userText.setText(starTop.userName);
        ImageView userImg = (ImageView) findViewById(R.id.star_vs_user_img);
        // The user's photo URL is the configured "imageAddr" value joined by "/" to searchImg,
        // while the star image path in starTop is used as given.
        setStarImg(userImg, new ConfigureDao().fetchConfigure("imageAddr").getValues()+"/"+starTop.searchImg);
        simiText = (TextView) findViewById(R.id.star_vs_simi_text);
        // The cast truncates the similarity, so 87.9 is shown as "87%".
        simiText.setText((int) starTop.similarity+"%");
        starText = (TextView)findViewById(R.id.star_vs_star_text);
        starText.setText(this.starName);
        starImg = (ImageView) findViewById(R.id.star_vs_star_img);
        setStarImg(starImg,starTop.starImg);
        star_score_rating = (RatingBar) findViewById(R.id.star_score_rating);
        star_score_rating.setOnRatingBarChangeListener(ratingListener);
        starRatingNotice = (TextView) findViewById(R.id.star_score_rating_notice);
    }
    
    private void setStarImg(ImageView starImageView,String starPath){
        String starImageUrl = starPath;
        // TextUtils.isEmpty is true for both null and "", so neither starts a load and the view
        // keeps its current image.
        if (!TextUtils.isEmpty(starImageUrl)) {
            SimpleImageLoader.display(starImageView, starImageUrl, SimpleImageLoader.NORMAL_IMG);
        }
    }
    
    private RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            String score = getString(R.string.star_scroe_current_score);
            // The bar's rating is truncated to int, so 3.5 stars shows as 3. The colored span
            // covers only the digits, for 4 the range 0 to 1, so the format string is expected to
            // begin with the number.
            int rate = (int) star_score_rating.getRating();
            score = String.format(score, rate);
            Common.setPartTextColor(starRatingNotice, score, 0, String.valueOf(rate).length(), Color.rgb(255, 204, 0));

        }
    };
    
    /**
     * scoreResult may be null for NET_ERROR and is not read then. For SHOW_JOINTOP_RESULT it must be
     * non-null, and an empty map counts as failure.
     */
    private void onTaskComplete(int result,Map<String,String> scoreResult) {
        switch (result) {
        case NET_ERROR:
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
            break;
        case SHOW_JOINTOP_RESULT:
            if (scoreResult.size() > 0) {
                // On success the bar is reset to 0 and hidden along with its notice and the submit
                // button, so no second submit is offered on this screen.
                star_score_rating.setRating(0);
                showCountrAndAvg(scoreResult.get("count"), scoreResult.get("avg_score"));
                star_score_rating.setVisibility(View.GONE);
                starRatingNotice.setVisibility(View.GONE);
                postScoreBtn.setVisibility(View.GONE);
                star_score_rating.cancelLongPress();
                Toast.makeText(this, R.string.star_score_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.star_score_fail, Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
    }
    
    View.OnClickListener joinTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A rating below one star counts as no choice and only shows a hint; otherwise a new
            // PostScoreTask is started for the current starTop.
            if (star_score_rating.getRating() < 1.0f) {
                Toast.makeText(StarScoreActivity.this, R.string.star_score_nochoice, Toast.LENGTH_SHORT).show();
            } else {
            	 new PostScoreTask(StarScoreActivity.this, starTop).execute();
            }

        }
    };
    
    /**
     * Besides the base back action, the drawer is closed.
     */
    @Override
    public void btnClickReturnBeforeActivity(View v){
    	super.btnClickReturnBeforeActivity(v);
    	slider_zk.close();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean consumed = true;
       // The back key is always consumed: an open drawer is closed with animation, and only a
       // closed drawer lets back finish the activity. Other keys go to the base class.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
    	   if(drawerOpen){
    		   slider_zk.animateClose();
    	   }else{
    		   finish();
    	   }
       } else {
    	   consumed = super.onKeyDown(keyCode, event);
       }
       return consumed;
    }
    
   //评分提交数据到服务器
   private static class PostScoreTask extends AsyncTask<Void, Void, Integer> {

       /**
        * progressDialog is shown in onPreExecute and cancelled in onPostExecute; restultMap stays
        * null when the request throws.
        */
       private ProgressDialog progressDialog;
       private StarScoreActivity mActivity;
       private Map<String, String> restultMap;
       private StarTop starTop;

       public PostScoreTask(StarScoreActivity activity, StarTop starTop) {
           this.mActivity = activity;
           this.starTop = starTop;
       }

       @Override
       protected void onPreExecute() {
           // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
           // cancels it.
           progressDialog = ProgressDialog.show(mActivity, "", mActivity
                   .getText(R.string.star_score_uploading), true, false);
       }

       @Override
       public Integer doInBackground(Void... params) {
           String clientVersion = ((GalrebexApplication) mActivity.getApplication()).getVersion();
           ConfigureDao configureDao = new ConfigureDao();
           try {
               // The request path carries the configured "searchCh" channel, the app version, the
               // match's rankingId and the rating bar's value truncated to int; a rating of 4.0
               // gives score=4.
               String url = String.format("/score/mark/?ch=%1$s&pf=android&ve=%2$s&rank_id=%3$s&score=%4$d",
                       configureDao.fetchConfigure("searchCh").getValues(), clientVersion,
                       starTop.rankingId, (int)mActivity.star_score_rating.getRating());
               GalrebexHttpApi httpApi = new GalrebexHttpApi(mActivity, url, GalrebexHttpApi.UrlType.COMMON_URL);
               restultMap = httpApi.postStarScore(mActivity);
           } catch (Exception e) {
               Log.e(TAG, "" + e);
               // Any exception is logged and reported as NET_ERROR with restultMap left null,
               // which onTaskComplete does not read for that code.
               return NET_ERROR;
           }
           return SHOW_JOINTOP_RESULT;
       }

       @Override
       protected void onPostExecute(Integer result) {
          // The result is handed to the activity before the progress dialog is cancelled.
          if (mActivity != null) {
               mActivity.onTaskComplete(result, restultMap);
               progressDialog.cancel();
          }
       }
   }
}
