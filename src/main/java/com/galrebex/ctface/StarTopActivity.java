/*
 * Loads the ranking of user matches for one star from the server and shows it in a grid; tapping a
 * cell opens StarScoreActivity for that match. Each onResume starts SearchTask, which runs the
 * request off the UI thread and passes its result to onTaskComplete. There, a non-null reply
 * replaces the adapter and reselects mPosition, the last tapped cell. A scroll listener records
 * the first visible cell when the grid comes to rest, and tapping the title jumps back to the top
 * when that position is past zero.
 */
package com.galrebex.ctface;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galrebex.adapter.StarTopAdapter;
import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.StarTop;
import com.galrebex.data.StarTopHelp;
import com.galrebex.util.ToastUtil;

import java.net.URLEncoder;

public class StarTopActivity extends BaseActivity implements AbsListView.OnScrollListener {
    public static final String TAG = StarTopActivity.class.getSimpleName();

    private static final int NET_ERROR = 10001;

    private static final int SHOW_STAR_RESULT = 10003;

    private int firstVisiblePosition;
    
    private GridView starTopListView = null;

    private StarTopHelp starTopHelp = null;

    private String starId = null;

    private String starName = null;

    /**
     * Position of the last tapped cell; it survives the reload that onResume triggers on return
     * from StarScoreActivity, so the grid reopens at that cell.
     */
    private int mPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startop_activity);

        Bundle myExtras = getIntent().getExtras();
        starId = myExtras.getString("id");
        starName = myExtras.getString("name");
        TextView title = (TextView) findViewById(R.id.starttop_title);
        String starTopName = getString(R.string.star_top_title);
        starTopName = String.format(starTopName, starName);
        title.setText(starTopName);
        starTopListView = (GridView) findViewById(R.id.star_top_listview);
        starTopListView.setOnItemClickListener(starScoreItemClickListener);
        starTopListView.setOnScrollListener(this);
        title.setOnClickListener(new View.OnClickListener(

                ) {

					@Override
					public void onClick(View v) {
						 // firstVisiblePosition is refreshed only when scrolling stops, so the
						 // jump uses the last resting position.
						 if(firstVisiblePosition>0){
					    	  starTopListView.setSelection(0);
					      }
						
					}
       });
        
        //从意外中恢复
        if(savedInstanceState != null){
        	imgPath = savedInstanceState.getString("imgPath");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched on every resume, not just on creation, so returning from
        // StarScoreActivity reloads it.
        new SearchTask(this).execute();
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
    
    AdapterView.OnItemClickListener starScoreItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position equal to the list size is ignored; any other position opens the score
            // screen with the extras StarScoreActivity reads in onCreate, plus the star id.
            if (position != starTopHelp.starTopList.size()) {
                mPosition = position;
                StarTop item = starTopHelp.starTopList.get(position);
                Intent intent = new Intent();
                intent.putExtra("URL", starTopHelp.imusicUrl);
                intent.putExtra("STARTOP", item);
                intent.putExtra("name", starName);
                intent.putExtra("id", starId);
                intent.setClass(StarTopActivity.this, com.galrebex.ctface.StarScoreActivity.class);
                startActivity(intent);
            }
        }
    };

    private void onTaskComplete(int type, StarTopHelp starTopHelp) {
        if (type == NET_ERROR) {
            ToastUtil.showToast(this, R.string.net_error);
        }
        if (type == SHOW_STAR_RESULT) {
            // A null result from a request that did not throw leaves the existing grid and
            // starTopHelp untouched.
            if (starTopHelp != null) {
                this.starTopHelp = starTopHelp;
                starTopListView.setAdapter(new StarTopAdapter(this, starTopHelp.starTopList));
                starTopListView.setSelection(mPosition);
            }
        }
    }

    static class SearchTask extends AsyncTask<Void, Void, Void> {
        private int type;
        private StarTopActivity mActivity = null;
        private ProgressDialog progressDialog = null;
        private StarTopHelp starTopHelp = null;

        public SearchTask(StarTopActivity starTopActivity) {
            mActivity = starTopActivity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(mActivity, "", mActivity.getResources().getString(
                    R.string.star_top_loading), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String clientVersion = ((GalrebexApplication) mActivity.getApplication()).getVersion();
            ConfigureDao configureDao = new ConfigureDao();
            try {
                // The star name is URL-encoded as UTF-8 before going into the query, which also
                // carries the configured channel, the app version and count=100.
                String encodedStarName=URLEncoder.encode(mActivity.starName,"UTF-8");
                String url = String.format("/ranking/get_one_star/?ch=%1$s&pf=android&ve=%2$s&star_id=%3$s&star_name=%4$s&count=100",
                        configureDao.fetchConfigure("searchCh").getValues(), clientVersion,
                        mActivity.starId, encodedStarName);
                GalrebexHttpApi httpApi = new GalrebexHttpApi(mActivity, url, GalrebexHttpApi.UrlType.COMMON_URL);
                starTopHelp = httpApi.getStarTop(mActivity);
                type = SHOW_STAR_RESULT;
            } catch (Exception e) {
                // Any failure, including the encoding or the configuration lookup, reports
                // NET_ERROR and leaves starTopHelp null.
                type = NET_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the result is applied, and it is dismissed whether or
            // not the activity reference is set.
            progressDialog.cancel();
            progressDialog = null;
            if (mActivity != null) {
                mActivity.onTaskComplete(type, starTopHelp);
            }
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The position is taken only once the grid comes to rest.
		if(scrollState==SCROLL_STATE_IDLE){
	        firstVisiblePosition=view.getFirstVisiblePosition();
        }
		
	}
}
