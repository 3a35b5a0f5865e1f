package com.galrebex.image_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread. Subclasses say how a bitmap is made from its
 * data in processBitmap. A view that was given another item before the bitmap arrived keeps
 * the later one.
 */
public abstract class ImageWorker {

	protected Context mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;
	private ImageCache mImageCache;
	private int mLoadingImageResId;

	// 以下两项只在主线程中访问
	// the item each view waits for
	private final Map<ImageView, String> mWaitingViews = new WeakHashMap<ImageView, String>();
	// items being loaded
	private final Set<String> mLoading = new HashSet<String>();

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Shows the item at position num of the adapter in imageView: from the cache at once, else
	 * the loading image until the bitmap is loaded.
	 */
	public void loadImage(int num, ImageView imageView) {
		if (mImageWorkerAdapter == null) {
			throw new NullPointerException("Data not set, must call setAdapter() first.");
		}
		loadImage(mImageWorkerAdapter.getItem(num), imageView);
	}

	public void loadImage(Object data, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (data == null) {
			mWaitingViews.remove(imageView);
			showLoadingImage(imageView);
			return;
		}
		String key = String.valueOf(data);
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(key);
		}
		if (bitmap != null) {
			mWaitingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		String waiting = mWaitingViews.put(imageView, key);
		if (!key.equals(waiting)) {
			showLoadingImage(imageView);
		}
		if (mLoading.add(key)) {
			new BitmapWorkerTask(key, data).execute();
		}
	}

	private void showLoadingImage(ImageView imageView) {
		if (mLoadingImageResId != 0) {
			imageView.setImageResource(mLoadingImageResId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * Makes the bitmap of data. Runs on a background thread; returns null on failure.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mKey;
		private final Object mData;

		BitmapWorkerTask(String key, Object data) {
			mKey = key;
			mData = data;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			if (mImageCache != null) {
				bitmap = mImageCache.getBitmapFromMemCache(mKey);
			}
			if (bitmap == null) {
				bitmap = processBitmap(mData);
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(mKey, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mLoading.remove(mKey);
			Iterator<Map.Entry<ImageView, String>> it = mWaitingViews.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ImageView, String> entry = it.next();
				if (mKey.equals(entry.getValue())) {
					it.remove();
					ImageView imageView = entry.getKey();
					if (bitmap != null && imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Gives the worker its items by position.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
