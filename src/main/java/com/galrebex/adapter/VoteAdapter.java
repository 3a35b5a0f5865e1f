/*
 * Binds Vote items to rows with a title, count, detail, image and checkbox, and records which
 * votes are checked as a set of integer vote ids. The set is static, so every VoteAdapter instance
 * shares it. getCheackItem hands the set itself to callers. Each bind restores the checkbox from
 * the set, and the row's listener adds or removes the id when the user toggles it.
 */
package com.galrebex.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.ctface.R;
import com.galrebex.data.Vote;
import com.galrebex.image.SimpleImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @see android.widget.ListAdapter
 */
public final class VoteAdapter extends BaseAdapter {

	public VoteAdapter(Context context, List<Vote> voteList) {
		items = voteList;
		mInflater = LayoutInflater.from(context);
		thisConetext = context;
	}

	private static class ViewHolder {
		public TextView voteTitle;
		public TextView voteDetail;
		public TextView vote_count;
		public CheckBox voteCheck;
		public ImageView voteImage;
		public View lineView;
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	Handler handler;
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View view = convertView;
		if (null == convertView) {
			view = mInflater.inflate(R.layout.vote_list_item, parent, false);
			holder = new ViewHolder();
			holder.voteTitle = (TextView) view
					.findViewById(R.id.vote_listtitle);
			holder.voteDetail = (TextView) view
					.findViewById(R.id.vote_listdetail);
			holder.voteImage = (ImageView) view
					.findViewById(R.id.vote_listimage);
			holder.voteCheck = (CheckBox) view
					.findViewById(R.id.vote_listcheckbox);
			holder.vote_count = (TextView) view
					.findViewById(R.id.vote_listcount);
			holder.lineView = view.findViewById(R.id.vote_lineview);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Vote item = items.get(position);
		// String.valueOf turns a null title into the text "null" instead of throwing.
		String votetitle = String.valueOf(item.getVotetitle());
		holder.voteTitle.setText(votetitle);

		String votecount = item.getVotecount();
		// The count is appended directly after the localized label, with no separator added here.
		holder.vote_count.setText(thisConetext.getString(R.string.vote_number) + votecount);

		holder.voteDetail.setText(item.getVotedetail());
		// A recycled row shows this vote's own choice, set before its listener is.
		holder.voteCheck.setOnCheckedChangeListener(null);
		// Integer.parseInt needs the vote id to be a decimal integer string, otherwise getView
		// throws NumberFormatException; the boxed value matches set entries by Integer equality.
		holder.voteCheck.setChecked(votoItem.contains(Integer.parseInt(item.getVoteid())));
		holder.voteCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Adding an id that is already present leaves the set unchanged.
							votoItem.add(Integer.parseInt(item.getVoteid()));
							
						} else
							votoItem.remove(Integer.parseInt(item.getVoteid()));
					}
				});
		// Only the final row hides its divider line.
		if (position == items.size() - 1)
			holder.lineView.setVisibility(View.GONE);
		else
			holder.lineView.setVisibility(View.VISIBLE);

		final String starImageUrl = item.getVoteimage();
		
		// A null or empty image URL skips loading for this row.
		if (!TextUtils.isEmpty(starImageUrl)) {
			SimpleImageLoader.display(holder.voteImage, starImageUrl, SimpleImageLoader.NORMAL_IMG);
		}

		return view;

	}

	private Context thisConetext;
	private List<Vote> items;
	protected LayoutInflater mInflater;

	/**
	 * Static, so selections persist across adapter instances for the life of the process.
	 */
	private static Set<Integer> votoItem = new HashSet<Integer>();

	/**
	 * Returns the live set, so caller changes show up in checkbox state on the next bind.
	 */
	public static Set<Integer> getCheackItem() {
		return votoItem;
	}

}
