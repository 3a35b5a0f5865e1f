/*
 * Feeds a settings-style list from an array of titles, inflating each row once and caching its
 * views in a ViewHolder tag that is reused on later binds. The row at position 1 swaps its image
 * for a checkbox. While the "new" flag in the "musicCheack" preferences is true, which is the
 * default, that row also shows a red "New!" badge. Toggling the checkbox clears the flag, hides
 * the badge and stores the checked state under "music_setting". The preferences handle and editor
 * are fields reassigned on each getView call, and the listener writes through them.
 */
package com.galrebex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.ctface.R;
import com.galrebex.view.BadgeView;

public class HistorySetingListAdapter extends BaseAdapter{

	private LayoutInflater mLayoutInflater;
	String[] titles;
	Context context;
	SharedPreferences musciCheck;
	SharedPreferences.Editor editor;
	public HistorySetingListAdapter(Context context, String[] titles) {
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.titles=titles;
		this.context=context;
	}

	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder viewHolder = null;
		
		// Fetched again on every bind; the listener below writes through the editor taken from
		// this handle.
		musciCheck=context.getSharedPreferences("musicCheack", Context.MODE_PRIVATE);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.about_listview, viewgroup, false);
			viewHolder = new ViewHolder();
			viewHolder.suggest_str = (TextView) convertView
					.findViewById(R.id.suggest_str);
			
			viewHolder.right_img=(ImageView) convertView.findViewById(R.id.right_coin);
			
			viewHolder.music_setting=(CheckBox) convertView.findViewById(R.id.music_check);
			
			viewHolder.set_update_icon = convertView.findViewById(R.id.set_update_icon);
			
			// One badge per inflated row, anchored to the update icon; later binds only show or
			// hide it.
			viewHolder.badge=new BadgeView(context, viewHolder.set_update_icon);
			viewHolder.badge.setTextColor(Color.WHITE);
			viewHolder.badge.setBadgePosition(BadgeView.POSITION_CENTER);
			viewHolder.badge.setBadgeBackgroundColor(Color.RED);
			viewHolder.badge.setTextSize(12);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.suggest_str.setText(titles[position]);
		
		// Only the row at position 1 carries the checkbox; every other row shows the image
		// instead.
		if(position==1){
			viewHolder.right_img.setVisibility(View.GONE);
			viewHolder.music_setting.setVisibility(View.VISIBLE);
		}else{
			viewHolder.right_img.setVisibility(View.VISIBLE);
			viewHolder.music_setting.setVisibility(View.GONE);
		}
		if(position==1){
			// A missing key counts as true, so the badge appears until the checkbox is toggled for
			// the first time.
			boolean needShow = musciCheck.getBoolean("new", true);
			if(needShow){
				viewHolder.badge.setText("New!");
				viewHolder.badge.show();
			}
		}else{
			viewHolder.badge.hide();
		}
		editor=musciCheck.edit();
		// Defaults to true, so with no stored choice the box starts checked; only the checked case
		// is applied here.
		boolean musicsetting = musciCheck.getBoolean("music_setting", true);
		if(musicsetting){
			viewHolder.music_setting.setChecked(true);
		}
		// Final copy so the anonymous listener can hide this row's badge.
		final ViewHolder holder = viewHolder;
		viewHolder.music_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.badge.hide();
				// Any toggle, on or off, clears the flag, so later binds skip the badge.
				editor.putBoolean("new", false);
				if(isChecked){
					editor.putBoolean("music_setting", true);
				}else{
					editor.putBoolean("music_setting", false);
				}
				// commit() writes both keys synchronously before the callback returns.
				editor.commit();
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView suggest_str;
		ImageView right_img;
		CheckBox music_setting;
		View set_update_icon;
		BadgeView badge;
	}

	
	public int getCount() {
		return titles.length;
	}

	
	public Object getItem(int position) {
		return titles[position];
	}

	
	public long getItemId(int position) {
		return position;
	}

}
