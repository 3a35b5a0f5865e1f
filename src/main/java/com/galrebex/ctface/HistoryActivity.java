/*
 * Shows the saved history records in a list and lets the user open one or delete records. A tap
 * opens a record's detail screen. A long press enters an edit mode in which taps toggle rows,
 * tracked by three pieces of shared state: the selected record ids, a position-to-selected map and
 * a count. Deletion goes through a confirmation activity, and onActivityResult then starts a
 * background task that deletes through historyDao and reloads the list with showHistroyRecords.
 * The list is rebuilt on each onResume outside edit mode, restoring the scroll spot that
 * onScrollStateChanged recorded.
 */
package com.galrebex.ctface;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.adapter.HistoryAdapter;
import com.galrebex.dao.HistoryDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.data.History;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.DialogCommon;
import com.galrebex.view.ListviewUtility;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements
		AbsListView.OnScrollListener {
	public static final String TAG = HistoryActivity.class.getSimpleName();

	public static final boolean DEBUG = false;

	private HistoryDao historyDao;

	private HistoryAdapter historyAdapter = null;

	private List<History> historyList = null;

	private ListView historyLisview = null;

	/**
	 * Record ids of the rows selected in edit mode; a new list is made each time a long press
	 * enters edit mode, and this same object is handed to the delete task.
	 */
	private List<String> listRecordID;

	/**
	 * Selection flag per list position; positions never put read as false.
	 */
	private SparseBooleanArray map;

	private RelativeLayout history_title;

	private RelativeLayout main_tab;

	private ImageView partingline;

	/**
	 * True while multi-select edit mode is active; it decides which header controls show and
	 * whether a row tap opens or toggles.
	 */
	private boolean editState = false;

	private int selectedCount = 0;

	private View historyNoRecordLayout;

	private ImageButton btn_recyle;

	private ImageButton select_image;

	private TextView text_history;

	private TextView text_select_history;

	private TextView select_match;

	private TextView tabTop;

	private TextView tabHistory;

	/**
	 * Request codes for the two confirmation dialogs, matched in onActivityResult.
	 */
	private final static int SELECTED_DELETE = 10002;

	private final static int ALLDELETE = 10003;

	/**
	 * First visible row and the pixel offset of its top edge, saved when scrolling stops and
	 * passed to setSelectionFromTop when the list is rebuilt.
	 */
	private int firstVisiblePosition;

	private int top;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_activity);
		historyLisview = (ListView) findViewById(R.id.history_listview);
		map = new SparseBooleanArray();
		historyNoRecordLayout = findViewById(R.id.history_no_record_layout);
		main_tab = (RelativeLayout) findViewById(R.id.main_tab);
		select_image = (ImageButton) findViewById(R.id.select_image);
		partingline = (ImageView) findViewById(R.id.parting_line);
		btn_recyle = (ImageButton) findViewById(R.id.btn_recyle);
		// Restores the imgPath that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			imgPath = savedInstanceState.getString("imgPath");
		}
		history_title = (RelativeLayout) findViewById(R.id.history_title);
		// Leaves edit mode and clears highlights before asking for confirmation. unEditStasteShow
		// resets selectedCount but not listRecordID or the select_match text, so the message still
		// shows the selected count and a confirmed delete still uses the selected ids.
		btn_recyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unEditStasteShow();
				for (int i = 0; i < historyList.size(); i++) {
					historyAdapter.setItemBackground(i, false);
				}
				historyAdapter.notifyDataSetChanged();
				String deleteMsg = getResources().getString(
						R.string.history_delete_msg);
				deleteMsg = String.format(deleteMsg,
						select_match.getText().toString());
				Intent intent = ConfirmDialog.createIntent(HistoryActivity.this, deleteMsg,
						DialogCommon.DELETERECORD);
				startActivityForResult(intent, SELECTED_DELETE);

			}
		});
		// Cancels the selection: leaves edit mode and clears every row's highlight without
		// deleting anything. map and listRecordID are left as they are and are reset on the next
		// long press that enters edit mode.
		select_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unEditStasteShow();
				for (int i = 0; i < historyList.size(); i++) {
					historyAdapter.setItemBackground(i, false);
				}
				historyAdapter.notifyDataSetChanged();
			}
		});
		text_history = (TextView) findViewById(R.id.text_history);
		text_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// firstVisiblePosition is only updated when scrolling stops, so the jump to the top is
				// skipped when the list was last left at row 0.
				if (firstVisiblePosition > 0) {
					historyLisview.setSelection(0);
				}
			}
		});
		text_select_history = (TextView) findViewById(R.id.text_select_history);
		select_match = (TextView) findViewById(R.id.select_match);

		// The footer makes the list one row longer than historyList, which is why the click
		// handlers compare the position with the list size.
		View footerView = getLayoutInflater().inflate(
				R.layout.listview_footer,
				null);
		historyLisview.addFooterView(footerView);

		historyLisview.setOnItemClickListener(historyItemClickListener);

		historyLisview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean consumed = false;
				// the footer view sits at position historyList.size()
				if (position != historyList.size()) {
					History history = historyList.get(position);
					// First long press: marks every position unselected in map, swaps the header
					// to the selection controls, hides the bottom tabs and selects the pressed row
					// with a count of 1.
					if (!editState) {
						listRecordID = new ArrayList<String>();
						for (int i = 0; i < historyList.size(); i++) {
							map.put(i, false);
						}
						select_image.setVisibility(View.VISIBLE);
						select_match.setVisibility(View.VISIBLE);
						text_history.setVisibility(View.GONE);
						text_select_history.setVisibility(View.VISIBLE);
						main_tab.setVisibility(View.GONE);
						history_title.setBackgroundResource(R.drawable.delete_top_bg);
						partingline.setVisibility(View.VISIBLE);
						btn_recyle.setVisibility(View.VISIBLE);
						text_select_history.setText(getResources().getString(
								R.string.select_history_edit));
						editState = true;
						selectedCount = 1;
						listRecordID.add(history.getRecordId());
						map.put(position, true);
						historyAdapter.setItemBackground(position, true);
						historyAdapter.notifyDataSetChanged();
					} else {
						// Toggle. selectedCount, listRecordID and the true entries in map move
						// together, so the count stays equal to the number of selected ids.
						if (map.get(position)) {
							historyAdapter.setItemBackground(position, false);
							listRecordID.remove(history.getRecordId());
							map.put(position, false);
							selectedCount--;
						} else {
							listRecordID.add(history.getRecordId());
							selectedCount++;
							map.put(position, true);
							historyAdapter.setItemBackground(position, true);
						}
						historyAdapter.notifyDataSetChanged();
						if (selectedCount == 0) {
							unEditStasteShow();
						}
					}

					// Returning true for a record row keeps the long press from also firing a
					// normal item click; the footer row returns false.
					select_match.setText(String.valueOf(selectedCount));
					consumed = true;
				}
				return consumed;
			}
		});

		historyLisview.setOnScrollListener(HistoryActivity.this);
		tabTop = (TextView) findViewById(R.id.tab_top);
		tabTop.setOnClickListener(tabTopClickListener);
		tabHistory = (TextView) findViewById(R.id.tab_history);
		// This screen's own tab is drawn pressed.
		tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.tab_history_pressed, 0, 0);
		tabHistory.setBackgroundResource(R.drawable.tab_icon_pressed_bg);
		tabHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (firstVisiblePosition > 0) {
					historyLisview.setSelection(0);
				}
			}
		});

		// onResume runs after onCreate and is where historyDao first loads the records.
		historyDao = new HistoryDao(this);

	}

	/**
	 * Restores the normal header and bottom tabs and clears editState and selectedCount. It does
	 * not clear row highlights; each caller does that itself and then calls notifyDataSetChanged.
	 */
	public void unEditStasteShow() {
		text_history.setVisibility(View.VISIBLE);
		select_image.setVisibility(View.GONE);
		select_match.setVisibility(View.GONE);
		main_tab.setVisibility(View.VISIBLE);
		btn_recyle.setVisibility(View.GONE);
		history_title.setBackgroundResource(R.drawable.top_bg);
		text_select_history.setVisibility(View.GONE);
		selectedCount = 0;
		editState = false;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Skipping the reload in edit mode keeps the current adapter, with its highlighted rows
		// and the positions in map, in step.
		if (!editState) {
			showHistroyRecords();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			if (position != historyList.size()) {
				History history = historyList.get(position);
				// Normal mode opens the record: itype 1 goes to StarInfoActivity with the id of
				// the star that has the top similarity for that record, itype 2 to
				// CoupleMatchActivity, and "recordId" is added in every case.
				if (!editState) {
					view.setBackgroundResource(R.drawable.history_item_pressed);
					Intent intent = new Intent();
					if (history.getItype() == 1) {
						intent.setClass(HistoryActivity.this,
								StarInfoActivity.class);
						StarInfoDao starInfoDao = new StarInfoDao(
								HistoryActivity.this);
						intent.putExtra("starInfoId", starInfoDao
								.fetchTopSimilarityStarInfo(
										history.getRecordId()).id);
					} else if (history.getItype() == 2) {
						intent.setClass(HistoryActivity.this,
								CoupleMatchActivity.class);
					}
					intent.putExtra("recordId", history.getRecordId());
					startActivity(intent);
				} else {
					// In edit mode a tap toggles the row the same way a long press does, and
					// leaves edit mode when the last row is deselected.
					if (map.get(position)) {
						historyAdapter.setItemBackground(position, false);
						listRecordID.remove(history.getRecordId());
						map.put(position, false);
						selectedCount--;
					} else {
						listRecordID.add(history.getRecordId());
						selectedCount++;
						map.put(position, true);
						historyAdapter.setItemBackground(position, true);
					}
					historyAdapter.notifyDataSetChanged();
					if (selectedCount == 0) {
						unEditStasteShow();
					}
					select_match.setText(String.valueOf(selectedCount));
				}
			}
		}
	};

	/**
	 * Switching to the ranking tab marks it pressed, starts AllStarTopActivity and finishes this
	 * activity instead of keeping it on the back stack.
	 */
	View.OnClickListener tabTopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tabHistory.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_history, 0, 0);
			tabTop.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_top_pressed, 0, 0);
			tabTop.setBackgroundResource(R.drawable.tab_icon_pressed_bg);
			Intent intent = new Intent(HistoryActivity.this,
					AllStarTopActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgPath", imgPath);
	}

	/**
	 * Reloads all records from historyDao and builds a new adapter each time, which drops earlier
	 * highlights. With records it shows the list, sizes it to its rows with ListviewUtility, then
	 * scrolls back to the saved row and offset; with none it shows the no-record layout instead.
	 */
	private void showHistroyRecords() {
		historyList = historyDao.fetchHistorys();
		if (historyList.size() > 0) {
			historyLisview.setVisibility(View.VISIBLE);
			historyNoRecordLayout.setVisibility(View.GONE);
			historyAdapter = new HistoryAdapter(this, historyList);
			historyLisview.setAdapter(historyAdapter);
			ListviewUtility
					.setHistoryListViewHeightBasedOnChildren(historyLisview);
			historyLisview.setSelectionFromTop(firstVisiblePosition, top);
		} else {
			historyLisview.setVisibility(View.GONE);
			historyNoRecordLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A left-button result starts the deletion; a right-button result only resets the selection state. The task
		// holds the same listRecordID object.
		if (requestCode == SELECTED_DELETE
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			DeleteRecordAncTask deleteRecordAncTask = new DeleteRecordAncTask(
					this, listRecordID);
			deleteRecordAncTask.execute();
			selectedCount = 0;
			editState = false;
		} else if (requestCode == SELECTED_DELETE
				&& resultCode == DialogCommon.DIALOG_RIGHT_MESSAGE) {
			selectedCount = 0;
			editState = false;
		} else if (requestCode == ALLDELETE
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			// Deletes every record currently held in historyList.
			DeleteAllRecordAncTask deleteAllRecordAncTask = new DeleteAllRecordAncTask(
					this, historyList);
			deleteAllRecordAncTask.execute();
		}

	}

	/**
	 * Runs one delete on a worker thread. onPreExecute shows a non-cancelable spinner,
	 * doInBackground stores the DAO's boolean result, and onPostExecute, back on the UI thread,
	 * dismisses the spinner and either reloads the list or shows a long failure toast.
	 */
	static class DeleteRecordAncTask extends AsyncTask<Void, Void, Void> {
		private List<String> listRecordID;

		private ProgressDialog progressDialog;

		private boolean isDelete = false;

		private HistoryActivity historyActivity;

		public DeleteRecordAncTask(HistoryActivity historyActivity,
				List<String> listRecordID) {
			this.historyActivity = historyActivity;
			this.listRecordID = listRecordID;
		}

		@Override
		protected Void doInBackground(Void... params) {
			isDelete = historyActivity.historyDao.deleteHistorys(listRecordID);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(historyActivity, "",
					historyActivity.getString(R.string.history_deletehold_tip),
					true, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (isDelete) {
				historyActivity.showHistroyRecords();
			} else {
				Toast.makeText(historyActivity,
						historyActivity.getString(R.string.history_delete_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same flow as DeleteRecordAncTask, but calls deleteAllHistorys on the list it was given.
	 */
	static class DeleteAllRecordAncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		List<History> historyList;

		private HistoryActivity historyActivity;

		private boolean isdeleteall;

		public DeleteAllRecordAncTask(HistoryActivity historyActivity,
				List<History> historyList) {
			this.historyActivity = historyActivity;
			this.historyList = historyList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			isdeleteall = historyActivity.historyDao
					.deleteAllHistorys(historyList);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(historyActivity, "",
					historyActivity.getString(R.string.history_deletehold_tip),
					true, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (isdeleteall) {
				historyActivity.showHistroyRecords();
			} else {
				Toast.makeText(historyActivity,
						historyActivity.getString(R.string.history_delete_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back in edit mode only leaves edit mode and clears highlights; otherwise the activity
		// finishes with the back transition animation. The back key is consumed in both cases, and
		// other keys return false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editState) {
				unEditStasteShow();
				for (int i = 0; i < historyLisview.getCount(); i++) {
					historyAdapter.setItemBackground(i, false);
				}
				historyAdapter.notifyDataSetChanged();

			} else {
				finish();
				overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
						R.anim.avtivity_jumpout_back_anim);
			}
			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Saving only at SCROLL_STATE_IDLE records where the list came to rest; resting with row 5
	 * first and its top 30 pixels above the list gives firstVisiblePosition 5 and top -30, which
	 * showHistroyRecords restores after a delete or resume. With no child at index 0, top becomes
	 * 0.
	 */
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item uses id 1, which onOptionsItemSelected checks.
		menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.history_delete_all_menu));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides delete-all when there are no records or a selection is in progress.
		if (historyList.size() == 0 || editState) {
			menu.getItem(0).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Asks for confirmation first; a left-button result for ALLDELETE then starts the
		// delete-all task.
		if (item.getItemId() == 1) {
			Intent intent = ConfirmDialog.createIntent(HistoryActivity.this,
					getResources().getString(R.string.history_delete_all_tip),
					DialogCommon.WARN);
			startActivityForResult(intent, ALLDELETE);
		}
		// Every item is reported as handled.
		return true;
	}
}
