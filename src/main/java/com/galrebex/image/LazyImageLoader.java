/*
 * Returns an image at once when ImageManager already holds it. Otherwise it queues one download
 * per url on a single daemon thread and hands back ImageCache.mDefaultBitmap until then. get and
 * GetImageTask share mPending: get creates a url's entry and submits the task only for the first
 * request of that url, and later requests just add their callback. The task removes the entry when
 * its fetch ends and posts the gathered callbacks to the main thread.
 */
package com.galrebex.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Returns cached images at once and downloads the others on one background thread. Each url is
 * downloaded once even when asked for again while it waits; every callback given for it is called
 * on the main thread when the image arrives.
 */
public class LazyImageLoader {
	private static final String TAG = "LazyImageLoader";

	private final ImageManager mImageManager = new ImageManager();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// url -> callbacks waiting for it
	private final Map<String, List<ImageLoaderCallback>> mPending = new HashMap<String, List<ImageLoaderCallback>>();

	/**
	 * With one thread, downloads run one after another in the order they were submitted; the
	 * thread is a daemon, so it does not keep the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	public interface ImageLoaderCallback {
		void refresh(String url, Bitmap bitmap);
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	public Bitmap get(String url, ImageLoaderCallback callback) {
		if (url == null || url.length() == 0) {
			return ImageCache.mDefaultBitmap;
		}
		Bitmap bitmap = mImageManager.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// get's check-and-put and the task's remove share this lock. A request that comes after
		// the task took the list therefore starts a new download instead of joining a list that is
		// never called again.
		synchronized (mPending) {
			List<ImageLoaderCallback> callbacks = mPending.get(url);
			if (callbacks == null) {
				callbacks = new ArrayList<ImageLoaderCallback>();
				mPending.put(url, callbacks);
				mExecutor.execute(new GetImageTask(url));
			}
			if (callback != null) {
				callbacks.add(callback);
			}
		}
		return ImageCache.mDefaultBitmap;
	}

	private class GetImageTask implements Runnable {
		private final String mUrl;

		GetImageTask(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			// Checked again because the image may have been stored between get's miss and this
			// run.
			Bitmap bitmap = mImageManager.get(mUrl);
			if (bitmap == null) {
				try {
					bitmap = mImageManager.fetchImage(mUrl);
				} catch (Exception e) {
					Log.w(TAG, "load " + mUrl + " failed", e);
				}
			}
			final List<ImageLoaderCallback> callbacks;
			synchronized (mPending) {
				callbacks = mPending.remove(mUrl);
			}
			// On failure the callbacks are dropped without being called. The entry is still
			// removed, so a later get starts a new download.
			if (bitmap == null || callbacks == null || callbacks.isEmpty()) {
				return;
			}
			final Bitmap result = bitmap;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ImageLoaderCallback callback : callbacks) {
						callback.refresh(mUrl, result);
					}
				}
			});
		}
	}
}
