/*
 * Adapter for a history of comparison results; each row shows a similarity percentage, the user's
 * image on the left and a match on the right. Items with itype 1 pair the user with a star whose
 * name comes from StarInfoDao and whose image SimpleImageLoader loads from the right path. Items
 * with itype 2 decode a second local image into a separate right view. A per-position highlight
 * flag, set through setItemBackground, picks the pressed or default row background the next time
 * getView runs.
 */
package com.galrebex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.ctface.R;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.data.History;
import com.galrebex.data.StarInfo;
import com.galrebex.image.SimpleImageLoader;

import java.util.List;

public final class HistoryAdapter extends BaseAdapter {
    private List<History> items;

    /**
     * The sub label layout inflater
     */
    protected LayoutInflater mInflater;

    /**
     * Highlight flags by position; the constructor marks each initial position false, and
     * positions never set read as false from SparseBooleanArray.
     */
    private SparseBooleanArray highlights;
    private Drawable pressed;
    private Drawable defaultBackground;

    /**
     * Created once per adapter and queried for the star name on each itype 1 row that is bound.
     */
    private StarInfoDao starInfoDao;

    public HistoryAdapter(Context context, List<History> items) {

        pressed = context.getResources().getDrawable(
                R.drawable.history_item_pressed);

        defaultBackground = context.getResources().getDrawable(
                R.drawable.history_item_default);

        highlights = new SparseBooleanArray();
        for (int i = 0; i < items.size(); i++) {
            highlights.put(i, false);
        }

        this.items = items;
        mInflater = LayoutInflater.from(context);
        starInfoDao = new StarInfoDao(context);
    }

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

    /**
     * Only records the flag; the row changes when getView next runs for that position, so callers
     * must make the list redraw.
     */
    public void setItemBackground(int position, boolean highlighted) {
        highlights.put(position, highlighted);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHoder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.history_list_item, parent,
                    false);
            viewHoder = new ViewHolder();
            viewHoder.simi = (TextView) convertView
                    .findViewById(R.id.history_center_percent);
            viewHoder.centerImg = (ImageView) convertView
                    .findViewById(R.id.history_center_img);
            viewHoder.leftDesc = (TextView) convertView
                    .findViewById(R.id.history_left_desc);
            viewHoder.leftImg = (ImageView) convertView
                    .findViewById(R.id.history_left_img);
            viewHoder.rightDesc = (TextView) convertView
                    .findViewById(R.id.history_right_desc);
            viewHoder.rightImg = (ImageView) convertView
                    .findViewById(R.id.history_right_img);
            viewHoder.rightImg2 = (ImageView) convertView
                    .findViewById(R.id.history_right2_img);

            convertView.setTag(viewHoder);
        } else {
            viewHoder = (ViewHolder) convertView.getTag();
        }
        History item = items.get(position);
        // Similarity is truncated to an int before the percent sign, so 87.9 shows as 87%.
        viewHoder.simi.setText((int) item.getSimilarity() + "%");

        // The left image is decoded from its file path on every bind; a file that cannot be
        // decoded yields null, which clears the image.
        Bitmap leftBitmap = BitmapFactory.decodeFile(item.getLeftpath());
        viewHoder.leftImg.setImageBitmap(leftBitmap);

        // Both layouts share centerImg and the description views; each branch sets which right
        // image view is visible, so a recycled row shows the one its type needs.
        if (item.getItype() == 1) { // 像谁
            viewHoder.rightImg.setVisibility(View.VISIBLE);
            viewHoder.rightImg2.setVisibility(View.GONE);

            viewHoder.centerImg
                    .setBackgroundResource(R.drawable.star_vs_percent_small_bg);
            viewHoder.leftDesc.setText(R.string.star_user);

            // The star name is looked up by record id; with no match the name is cleared.
            StarInfo starInfo = starInfoDao.fetchTopSimilarityStarInfo(item
                    .getRecordId());
            if (starInfo != null) {
                viewHoder.rightDesc.setText(starInfo.getName());
            } else {
                viewHoder.rightDesc.setText("");
            }

            String starImageUrl = item.getRightpath();
            // For itype 1 the right path is an image address handed to SimpleImageLoader when
            // non-empty; an empty one clears the image.
            if (!TextUtils.isEmpty(starImageUrl)) {
                SimpleImageLoader.display(viewHoder.rightImg, starImageUrl,
                        SimpleImageLoader.THUMBNAIL_IMG);
            } else {
                viewHoder.rightImg.setImageBitmap(null);
            }
        } else if (item.getItype() == 2) { // 情侣脸
            viewHoder.centerImg
                    .setBackgroundResource(R.drawable.couple_vs_percent_small_bg);

            viewHoder.leftDesc.setText(R.string.couple_match_gg);
            viewHoder.rightDesc.setText(R.string.couple_match_mm);
            viewHoder.rightImg.setVisibility(View.GONE);
            viewHoder.rightImg2.setVisibility(View.VISIBLE);

            // For itype 2 the right path is a local file, decoded the same way as the left image.
            Bitmap img = BitmapFactory.decodeFile(item.getRightpath());

            viewHoder.rightImg2.setImageBitmap(img);
        }
        // The background is set on every bind, so a recycled row does not keep another position's
        // highlight.
        if (highlights.get(position)) {
            convertView.setBackgroundDrawable(pressed);
        } else {
            convertView.setBackgroundDrawable(defaultBackground);
        }
        return convertView;
    }

    private static class ViewHolder {
        public TextView simi;
        public ImageView centerImg;
        public TextView leftDesc;
        public ImageView leftImg;
        public TextView rightDesc;
        public ImageView rightImg;
        public ImageView rightImg2;
    }

}
