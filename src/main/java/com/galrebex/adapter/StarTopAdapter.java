/*
 * Binds StarTop entries to rows showing a name, a similarity percentage and a thumbnail.
 * Thumbnails load asynchronously through an ImageFetcher built in the constructor. The fetcher
 * asks imageThumbWorkerUrlsAdapter for the address of a position, which joins the configured
 * "imageAddr" value with that item's searchImg. The list adapter and the URL adapter both read the
 * same items list, so their counts always match.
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
import com.galrebex.data.StarTop;
import com.galrebex.image_library.ImageCache;
import com.galrebex.image_library.ImageFetcher;
import com.galrebex.image_library.ImageResizer;
import com.galrebex.image_library.ImageWorker;
import com.galrebex.image_library.Utils;

import java.util.List;

/**
 * @see android.widget.ListAdapter
 */
public final class StarTopAdapter extends BaseAdapter {

	private ImageResizer mImageWorker;
	
	public StarTopAdapter(Context context, List<StarTop> startopList) {
		items = startopList;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		initImageLoader();
	}
	
	private static class ViewHolder {
		public TextView name;
		public TextView simi;
		public ImageView userImage;
	}
	
	private void initImageLoader() {
		ImageCache.ImageCacheParams cacheParams = null;

        cacheParams = new ImageCache.ImageCacheParams("thumbnail");
        // Set memory cache to 1/3 of app memory class
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(context) / 3;
		// The target width and height come from dimension resources, truncated to int.
		mImageWorker  = new ImageFetcher(context, (int)context.getResources().getDimension(R.dimen.all_stattop_image_widthSize), (int)context.getResources().getDimension(R.dimen.all_stattop_image_heightSize));
		// The field initializer for imageThumbWorkerUrlsAdapter runs before the constructor body,
		// so it is already set when initImageLoader calls this.
		mImageWorker.setAdapter(imageThumbWorkerUrlsAdapter);
    		mImageWorker.setLoadingImage(R.drawable.star_default_img);
    		// The cache is obtained from the application instance rather than created per adapter.
    		mImageWorker.setImageCache(GalrebexApplication.getInstance().getImageCache(cacheParams));
	}
	
	public ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		
		@Override
		public Object getItem(int num) {
			// Each lookup creates a ConfigureDao and reads "imageAddr", giving
			// "<imageAddr>/<searchImg>" for the item at that position.
			return new ConfigureDao().fetchConfigure("imageAddr").getValues()+"/"+items.get(num).searchImg;
		}
		
		@Override
		public int getSize() {
			return items.size();
		}
	};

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
		if( null == convertView ) {
			convertView = mInflater.inflate(R.layout.startop_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.star_top_name);
			holder.simi = (TextView) convertView.findViewById(R.id.star_top_simi);
			holder.userImage = (ImageView) convertView.findViewById(R.id.star_top_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		StarTop starTop = items.get(position);
		
		holder.name.setText(starTop.userName);
		// If similarity is fractional, the int cast truncates it, so 87.9 is shown as "87%".
		holder.simi.setText((int)starTop.similarity + "%");
		
		// The fetcher resolves the position to an address through the URL adapter and shows
		// star_default_img in the view until the image arrives.
		mImageWorker.loadImage(position, holder.userImage);
		
		return convertView;
	
	}
	
	private Context context;
	private List<StarTop> items;	
	protected LayoutInflater mInflater;
	
}
