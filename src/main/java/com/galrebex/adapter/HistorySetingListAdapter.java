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
	String[] arraylist;
	Context context;
	SharedPreferences musciCheck;
	SharedPreferences.Editor editor;
	public HistorySetingListAdapter(Context context, String[] mylist) {
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arraylist=mylist;
		this.context=context;
	}

	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder local = null;
		
		musciCheck=context.getSharedPreferences("musicCheack", 0);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.about_listview, viewgroup, false);
			local = new ViewHolder();
			local.suggest_str = (TextView) convertView
					.findViewById(R.id.suggest_str);
			
			local.right_img=(ImageView) convertView.findViewById(R.id.right_coin);
			
			local.music_setting=(CheckBox) convertView.findViewById(R.id.music_check);
			
			local.set_update_icon = convertView.findViewById(R.id.set_update_icon);
			
			local.badge=new BadgeView(context, local.set_update_icon);
			local.badge.setTextColor(Color.WHITE);
			local.badge.setBadgePosition(5);
			local.badge.setBadgeBackgroundColor(Color.RED);
			local.badge.setTextSize(12);
			
			convertView.setTag(local);
		} else {
			local = (ViewHolder) convertView.getTag();
		}
		local.suggest_str.setText(arraylist[position]);
		
		if(position==1){
			local.right_img.setVisibility(View.GONE);
			local.music_setting.setVisibility(View.VISIBLE);
		}else{
			local.right_img.setVisibility(View.VISIBLE);
			local.music_setting.setVisibility(View.GONE);
		}
		if(position==1){
			boolean needShow = musciCheck.getBoolean("new", true);
			if(needShow){
				local.badge.setText("New!");
				local.badge.show();
			}
		}else{
			local.badge.hide();
		}
		editor=musciCheck.edit();
		boolean musicsetting = musciCheck.getBoolean("music_setting", true);
		if(musicsetting){
			local.music_setting.setChecked(true);
		}
		final ViewHolder holder = local;
		local.music_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.badge.hide();
				editor.putBoolean("new", false);
				if(isChecked){
					editor.putBoolean("music_setting", true);
				}else{
					editor.putBoolean("music_setting", false);
				}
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
		return arraylist.length;
	}

	
	public Object getItem(int position) {
		return arraylist[position];
	}

	
	public long getItemId(int id) {
		return id;
	}

}
