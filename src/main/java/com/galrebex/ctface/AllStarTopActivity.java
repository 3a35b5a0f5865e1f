/*
 * Shows a grid of all-star ranking entries, first from rows cached in SQLite and then from a
 * network fetch. onCreate loads the cached list, passes it to onTaskComplete to build the adapter,
 * and starts GetAllStarTopTask. That task replaces the activity's topList in the background and
 * reports back through onTaskComplete on the UI thread. The scroll listener records the first
 * visible row when scrolling stops, which title and top-tab taps use to jump back to the top, and
 * it toggles a footer near the end of the grid. The history tab switches to HistoryActivity and
 * closes this screen.
 */
package com.galrebex.ctface;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrebex.adapter.AllStarTopAdapter;
import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.dao.AllstartopDao;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.AllStarTop;
import com.galrebex.util.ToastUtil;

import java.util.List;

public class AllStarTopActivity extends BaseActivity {

	/**
	 * Full-screen loading indicator, shown only when there are no cached rows to display while
	 * fetching.
	 */
	private View progressBar = null;
	private GridView showAllStarView = null;
	/**
	 * Rows backing the grid: set from the SQLite cache in onCreate and replaced by the background
	 * task when the fetch succeeds.
	 */
	private List<AllStarTop> topList = null;
	/**
	 * Result codes passed to onTaskComplete; NET_ERROR only shows a toast and leaves the grid's
	 * current adapter in place.
	 */
	private static final int NET_ERROR = 10000;
	private static final int SHOW_STAR_INFO = 10003;
	private ProgressBar circleProgressBar;
	private Button refresh_button;

	private AllstartopDao dao;
	private View gridViewFooter;
	private TextView tabTop;
	private TextView tabHistory;

	public static final int SHOW_IMG = 10006;

	/**
	 * Updated only when a scroll comes to rest, so it lags behind while a fling is still moving.
	 */
	private int firstVisiblePosition ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allstartop_activity);

		((TextView) findViewById(R.id.title_name))
				.setText(R.string.allstartop_title);
		((TextView) findViewById(R.id.title_name))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Jumps to the top only when the grid was left scrolled down.
				if(firstVisiblePosition>0){
					showAllStarView.setSelection(0);
				}
			}
		});

		progressBar = findViewById(R.id.starupload_progressbar);
		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		refresh_button = (Button) findViewById(R.id.refresh_button);
		showAllStarView = (GridView) findViewById(R.id.top_gridview);
		showAllStarView.setOnItemClickListener(starTopItemClickListener);
		showAllStarView.setOnScrollListener(footerViewListener);

		tabTop = (TextView) findViewById(R.id.tab_top);
		tabTop.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.tab_top_pressed, 0, 0);
		tabTop.setBackgroundResource(R.drawable.tab_icon_pressed_bg);
		tabTop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(firstVisiblePosition>0){
					showAllStarView.setSelection(0);
				}
			}
		});
		
		gridViewFooter = findViewById(R.id.gridview_footer);

		tabHistory = (TextView) findViewById(R.id.tab_history);
		tabHistory.setOnClickListener(tabHistoryClickListener);

		// Restores the camera target path saved in onSaveInstanceState, so a capture started
		// through BaseActivity can still be handed on after this activity is recreated.
		if (savedInstanceState != null) {
			imgPath = savedInstanceState.getString("imgPath");
		}
		// 从 sqlite中读取数据
		dao = new AllstartopDao(this);
		topList = dao.fetchAllStarTops();

		// Shows the cached rows at once, before the network answer arrives.
		onTaskComplete(SHOW_STAR_INFO, topList);

		// A refresh starts on every creation, and the cached grid stays visible while it runs.
		new GetAllStarTopTask(this).execute();

		refresh_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The button stays hidden until onPostExecute shows it again, so it cannot be
				// tapped while a fetch is running.
				refresh_button.setVisibility(View.GONE);
				circleProgressBar.setVisibility(View.VISIBLE);
				new GetAllStarTopTask(
						AllStarTopActivity.this).execute();
			}
		});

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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgPath", imgPath);
	}

	AdapterView.OnItemClickListener starTopItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes the list the grid shows.
			AllStarTop top = (AllStarTop) parent.getItemAtPosition(position);

			Intent intent = new Intent();
			// StarTopActivity receives the entry's id and display name as extras.
			intent.putExtra("id", top.getAllstartid());
			intent.putExtra("name", top.getName());
			intent.setClass(AllStarTopActivity.this, StarTopActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Builds a fresh adapter over the given list on each SHOW_STAR_INFO, so first the cached list
	 * and then the fetched one replace the grid's contents.
	 */
	private void onTaskComplete(int result, List<AllStarTop> topList) {
		switch (result) {
		case NET_ERROR:
			ToastUtil.showToast(this, R.string.net_error);
			break;

		case SHOW_STAR_INFO: {
			showAllStarView.setVisibility(View.VISIBLE);
			showAllStarView.setAdapter(new AllStarTopAdapter(this, topList));
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Static nested class holding an explicit activity reference instead of an implicit outer one;
	 * the result field carries NET_ERROR or SHOW_STAR_INFO from the background thread to
	 * onPostExecute.
	 */
	static class GetAllStarTopTask extends AsyncTask<Void, Void, Void> {
		private int result;
		private AllStarTopActivity mActivity;

		public GetAllStarTopTask(AllStarTopActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			// With cached rows on screen, only the small spinner shows; with none, the full
			// progress bar covers the empty grid.
			if (mActivity.topList.size() > 0) {
				mActivity.progressBar.setVisibility(View.GONE);
				mActivity.circleProgressBar.setVisibility(View.VISIBLE);
			} else {
				mActivity.progressBar.setVisibility(View.VISIBLE);
				mActivity.circleProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ConfigureDao configureDao = new ConfigureDao();
			String clientVersion = ((GalrebexApplication) mActivity.getApplication())
					.getVersion();
			// Requests up to 100 entries, tagged with the configured search channel and the app
			// version; the path is relative and is resolved by GalrebexHttpApi as a common URL.
			String urlString = String.format(
					"/ranking/get_all_stars/?ch=%1$s&pf=android&ve=%2$s&count=100",
					configureDao.fetchConfigure("searchCh")
							.getValues(), clientVersion);
			GalrebexHttpApi httpApi = new GalrebexHttpApi(mActivity, urlString,
					GalrebexHttpApi.UrlType.COMMON_URL);
			try {
				// Any exception from the request becomes NET_ERROR and leaves topList as it was.
				mActivity.topList = httpApi.getAllStarTop(mActivity);
				result = SHOW_STAR_INFO;
			} catch (Exception e) {
				result = NET_ERROR;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Passes the activity's current topList, which is the fetched list on success or the
			// earlier one on failure, then clears the reference so the finished task no longer
			// holds the activity.
			if (mActivity != null) {
				mActivity.onTaskComplete(this.result, mActivity.topList);
				mActivity.circleProgressBar.setVisibility(View.GONE);
				mActivity.progressBar.setVisibility(View.GONE);
				mActivity.refresh_button.setVisibility(View.VISIBLE);
				mActivity = null;
			}
		}
	}

	private AbsListView.OnScrollListener footerViewListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				firstVisiblePosition = view.getFirstVisiblePosition();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstItem,
				int visibleItemCount, int totalItem) {
			// Skips the callback the grid makes before it has any items.
			if (firstItem == 0 && visibleItemCount == 0 && totalItem == 0)
				return;

			// Example: firstItem 90, visibleItemCount 9 and totalItem 100 give 99 >= 99, so the
			// footer shows once at most one row is left below the visible ones.
			if ((firstItem + visibleItemCount) >= (totalItem - 1)) {
				if (gridViewFooter.getVisibility() == View.GONE)
					gridViewFooter.setVisibility(View.VISIBLE);
			} else {
				if (gridViewFooter.getVisibility() == View.VISIBLE)
					gridViewFooter.setVisibility(View.GONE);
			}
		}
	};

	View.OnClickListener tabHistoryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Marks the history tab as pressed and the top tab as released before leaving.
			tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_history_pressed, 0, 0);
			tabTop.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_top, 0, 0);
			
			Intent intent = new Intent(AllStarTopActivity.this,
					HistoryActivity.class);
			startActivity(intent);
			// Finishes this screen so that switching tabs replaces it rather than stacking it
			// under HistoryActivity.
			finish();
		}
	};

}
