/*
 * Shows a single-choice list of account user names, lets the user pick one, and returns it to the
 * caller as a result. onCreate loads the records through WeiboDao. getData turns each record with
 * status 1 into an adapter row, and the row maps also hold the state of each radio image.
 * onItemClick and ChangeRadioImg keep selectedIndex, username and the on/off images in step. The
 * send button checks username before handing it back with result code JIONTOP_BACK.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogJionTop extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Name in the currently selected row; set from row 0 in onCreate and replaced on every item
	 * click.
	 */
	private String username = null;
	ListView username_list;
	/**
	 * Position of the row whose image is on; onItemClick uses it to switch that row off before
	 * marking the new one.
	 */
	private int selectedIndex = 0;
	SimpleAdapter arrayAdapter;

	private List<Weibo> weiboList = null;
	WeiboDao weiboDao;
	/**
	 * Result code passed to setResult together with the chosen name under the extra key "name".
	 */
	public final static int JIONTOP_BACK = 1005;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jointop);
		weiboDao = new WeiboDao(DialogJionTop.this);
		weiboList = weiboDao.fetchWeibos();

		// getData runs here, before the adapter exists, and fills the list field that onCreate and
		// onItemClick later read names from.
		arrayAdapter = new SimpleAdapter(this, getData(),
				R.layout.username_list_item, new String[] { "text", "img" },
				new int[] { R.id.user_list_name, R.id.radio_img });

		username_list = (ListView) findViewById(R.id.username_list);
		username_list.setAdapter(arrayAdapter);
		username_list.setOnItemClickListener(this);
		username_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row 0 starts selected, which matches the initial selectedIndex of 0.
		username_list.setItemChecked(0, true);
		ChangeRadioImg(0, true);
		// Reads from list rather than weiboList because row order and count differ from the DAO
		// records once records with other status values are skipped.
		username = (String) list.get(0).get("text");

		Button sendname_btn = (Button) findViewById(R.id.sendname_btn);
		sendname_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty names show a tip and names over 20 characters show a length warning, so a
				// name of 1 to 20 characters is what reaches the caller.
				if (username.equals("") || username.equals(null)) {
					Toast.makeText(DialogJionTop.this,
							R.string.jion_top_tip, Toast.LENGTH_LONG)
							.show();
				} else if (username.length()>20) {
					Toast.makeText(DialogJionTop.this,
							R.string.jiontop_name_max, Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(DialogJionTop.this,
							StarInfoActivity.class);
					intent.putExtra("name", username);
					setResult(JIONTOP_BACK, intent);
					finish();
				}
			}
		});

		Button sendname_cancel = (Button) findViewById(R.id.sendname_cancel);
		sendname_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Turn the previous row off before turning the new one on. selectedIndex must always point
		// at the one row showing the "on" image.
		ChangeRadioImg(selectedIndex, false);
		ChangeRadioImg(position, true);
		selectedIndex = position;
		username = (String) list.get(position).get("text");
	}
	/**
	 * Backing rows of arrayAdapter, each a HashMap with keys "text" for the user name and "img"
	 * for the radio drawable id.
	 */
	List<Map<String, Object>> list;

	/**
	 * Builds rows in record order 1, 0, 2, adding a record only when its status is 1; with records
	 * 1 and 2 active, row 0 is record 1 and row 1 is record 2. Reads indexes 0 to 2, so weiboList
	 * needs at least three entries.
	 */
	private List<Map<String, Object>> getData() {

		list = new ArrayList<Map<String, Object>>();


		if (weiboList.get(1).getStatus() == 1) {
			Map<String, Object> item = new HashMap<String, Object>();

			item.put("text", weiboList.get(1).getUserName());
			item.put("img", R.drawable.btn_radio_off);
			list.add(item);
		}
		if (weiboList.get(0).getStatus() == 1) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", weiboList.get(0).getUserName());
			item.put("img", R.drawable.btn_radio_off);
			list.add(item);

		}

		if (weiboList.get(2).getStatus() == 1) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", weiboList.get(2).getUserName());
			item.put("img", R.drawable.btn_radio_off);
			list.add(item);
		}

		return list;
	}

	/**
	 * Works because getItem returns the same map object that getData stored, so writing "img" into
	 * it and calling notifyDataSetChanged redraws that row's radio image.
	 */
	private void ChangeRadioImg(int position, boolean checked) {
		HashMap<String, Object> map = (HashMap<String, Object>) arrayAdapter
				.getItem(position);
		if (checked) {
			map.put("img", R.drawable.btn_radio_on);
		} else {
			map.put("img", R.drawable.btn_radio_off);
		}
		arrayAdapter.notifyDataSetChanged();
	}

	/**
	 * The send, cancel and back key handlers all close through here, so the back animation plays
	 * on each of them.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
				R.anim.avtivity_jumpout_back_anim);
	}
}
