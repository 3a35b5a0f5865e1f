/*
 * Adapter for a star ranking list that fills each row with rank id, name and number and loads a
 * thumbnail through an ImageFetcher. The fetcher asks imageThumbWorkerUrlsAdapter for the address
 * at a row position. That adapter builds it from the configured imageAddr value, a slash and the
 * item's image name, so getView passes loadImage only the position.
 */
package com.galrebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.ctface.R;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.AllStarTop;
import com.galrebex.image_library.ImageCache;
import com.galrebex.image_library.ImageFetcher;
import com.galrebex.image_library.ImageResizer;
import com.galrebex.image_library.ImageWorker;
import com.galrebex.image_library.Utils;

import java.util.List;

public final class AllStarTopAdapter extends BaseAdapter {
    private List<AllStarTop> items;
    private Context context;
    /**
     * The sub label layout inflater
     */
    protected LayoutInflater mInflater;
    private ImageResizer mImageWorker;
    
    /**
     * Reads the items field when called, so it follows the list given to the constructor; each
     * getItem fetches imageAddr from ConfigureDao again, and imageAddr img with image a.jpg yields
     * img/a.jpg.
     */
    public ImageWorker.ImageWorkerAdapter	imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		
		@Override
		public int getSize() {
			return items.size();
		}
		
		@Override
		public Object getItem(int num) {
			ConfigureDao configureDao = new ConfigureDao();
			StringBuffer sb = new StringBuffer();
			sb.append(configureDao.fetchConfigure("imageAddr").getValues());
			sb.append("/");
			sb.append(items.get(num).getImage());
			return sb.toString();
		}
	};

    public AllStarTopAdapter(Context context, List<AllStarTop> items) {
        this.items = items;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Runs after context and items are assigned, because the loader reads the context for its
        // sizes and memory class.
        initImageLoader();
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
    
    private void initImageLoader() {
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbnail");
        // The memory cache size is a third of the memory class times 1024*1024, computed in int
        // from left to right: a memory class of 48 gives 50331648 / 3 = 16777216.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(context) / 3;
        
        // Thumbnail width and height come from dimension resources, truncated to whole pixels by
        // the int cast.
        int width = (int) context.getResources().getDimension(
                R.dimen.all_stattop_image_widthSize);
        int height = (int) context.getResources().getDimension(
                R.dimen.all_stattop_image_heightSize);
        
        mImageWorker = new ImageFetcher(context, width,height);
        mImageWorker.setAdapter(imageThumbWorkerUrlsAdapter);
        mImageWorker.setLoadingImage(R.drawable.star_default_img);
        mImageWorker.setImageCache(GalrebexApplication.getInstance().getImageCache(cacheParams));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.allstartop_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.topId = (TextView) convertView
                    .findViewById(R.id.all_top_id);

            viewHolder.topStarName = (TextView) convertView
                    .findViewById(R.id.all_top_star_name);

            viewHolder.topStarNumber = (TextView) convertView
                    .findViewById(R.id.all_top_star_number);

            viewHolder.starImage = (ImageView) convertView
                    .findViewById(R.id.all_top_img);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        AllStarTop item = items.get(position);
        viewHolder.topId.setText(item.getAllstartid());
        viewHolder.topStarName.setText(item.getName());
        viewHolder.topStarNumber.setText(item.getNumber());
        // Called on every bind, recycled views included, so the image view is always handed the
        // current position.
        mImageWorker.loadImage(position, viewHolder.starImage);
        return convertView;
    }

    private static class ViewHolder {
        public TextView topId;
        public TextView topStarName;
        public TextView topStarNumber;
        public ImageView starImage;
    }

}
