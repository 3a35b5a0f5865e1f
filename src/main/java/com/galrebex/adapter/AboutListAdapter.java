/*
 * List adapter for a settings screen that shows one text row per title. Row 0 can show a version
 * text in place of the arrow icon. Row 1 carries a red New! badge while the stored version
 * configuration fails Common.isVersion. Rows reuse their views through a ViewHolder kept in each
 * view's tag.
 */
package com.galrebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.common.Common;
import com.galrebex.ctface.R;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.view.BadgeView;

/**
 * 设置ListViewAdapter
 */
public class AboutListAdapter extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;  
	
	private Context context;
	
	
	
	//显示的版本号
	private String version = null;
	
	private String[] titles = null;
	
	
	
	public AboutListAdapter(Context context,String []titles) {
		
		this.titles = titles;
		
		mLayoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.context = context;
	}
	/**
	 * Passing a version lets row 0 show it instead of the arrow; the two-argument constructor
	 * leaves version null, so row 0 is never switched.
	 */
	public AboutListAdapter(Context context,String []titles, String version) {
		this.version = version;
		this.context = context;
		this.titles = titles;
		mLayoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
	}
	
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder viewholder = null;
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.about_listview,
					viewgroup, false);
			viewholder = new ViewHolder();
			viewholder.set_update_icon = convertView.findViewById(R.id.set_update_icon);
			
			viewholder.suggest_str = (TextView) convertView.findViewById(R.id.suggest_str);
			viewholder.version_text = (TextView)convertView.findViewById(R.id.version_text); 
			viewholder.right_coin = (ImageView)convertView.findViewById(R.id.right_coin);
			// The badge is attached to the update icon view and styled once per inflated view, so
			// recycled views keep that styling.
			viewholder.badge = new BadgeView(context, viewholder.set_update_icon);
    		viewholder.badge.setTextColor(Color.WHITE);
    		viewholder.badge.setBadgePosition(BadgeView.POSITION_CENTER);
    		viewholder.badge.setBadgeBackgroundColor(Color.RED);
    		viewholder.badge.setTextSize(12);
			
			convertView.setTag(viewholder);
			
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		
		// Row 0 shows the version and hides the arrow only when a version was given; every other
		// row hides the version text and shows the arrow.
		if(position == 0){
			if(version != null){
				viewholder.version_text.setVisibility(View.VISIBLE);
				viewholder.right_coin.setVisibility(View.GONE);
				viewholder.version_text.setText(version);
			}
		}else{
			viewholder.version_text.setVisibility(View.GONE);
			viewholder.right_coin.setVisibility(View.VISIBLE);
		}
		// Each getView call creates a ConfigureDao and reads the version entry; when
		// Common.isVersion rejects its value, only position 1 shows New! and the other rows hide
		// the badge.
		ConfigureDao configureDao = new ConfigureDao();
		if(!Common.isVersion(configureDao.fetchConfigure("version").getValues())){
			if (position == 1) {
				viewholder.badge.setText("New!");
				viewholder.badge.show();
			}else{
				viewholder.badge.hide();
			}
		}
		String data = (String) getItem(position);
		viewholder.suggest_str.setText(data);
		
		return convertView;
	}
	
	class ViewHolder {
		View set_update_icon;
		ImageView right_coin;
		TextView version_text;
		TextView suggest_str;
		BadgeView badge;
	}
	
	
	
}
