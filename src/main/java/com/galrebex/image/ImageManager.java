package com.galrebex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.galrebex.http_library.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Memory cache of downloaded images, keyed by url, plus the file and network helpers of the
 * image loader.
 */
public class ImageManager implements ImageCache {
	private static final String TAG = "ImageManager";

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	private final LruCache<String, Bitmap> mCache;

	public ImageManager() {
		// 最多使用可用内存的 1/8
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap get(String url) {
		if (url == null) {
			return null;
		}
		return mCache.get(url);
	}

	@Override
	public void put(String url, Bitmap bitmap) {
		if (url == null || bitmap == null) {
			return;
		}
		mCache.put(url, bitmap);
	}

	/**
	 * Downloads the image at url and keeps it in the cache. Returns null when the server does
	 * not answer 200 or the body is not an image.
	 */
	public Bitmap fetchImage(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);
		InputStream in = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "fetch " + url + ": " + conn.getResponseCode());
				return null;
			}
			in = conn.getInputStream();
			byte[] data = HttpClient.readAll(in);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			put(url, bitmap);
			return bitmap;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			conn.disconnect();
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales the picture at path down so it fits the display (its long side within the display's
	 * long side, its short side within the short one) and rewrites the file as JPEG at quality.
	 * A picture that already fits keeps its size. Does nothing when the file can not be decoded.
	 */
	public void compressImage(String path, int quality, Display display) {
		if (path == null || !new File(path).isFile()) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
		int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
		int imgLong = Math.max(options.outWidth, options.outHeight);
		int imgShort = Math.min(options.outWidth, options.outHeight);

		float scale = 1f;
		if (screenLong > 0 && screenShort > 0) {
			scale = Math.min(1f, Math.min((float) screenLong / imgLong, (float) screenShort / imgShort));
		}
		int targetLong = Math.max(1, Math.round(imgLong * scale));
		int targetShort = Math.max(1, Math.round(imgShort * scale));

		// 先按 2 的幂缩小解码，再精确缩放
		int sampleSize = 1;
		while (imgLong / (sampleSize * 2) >= targetLong && imgShort / (sampleSize * 2) >= targetShort) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (Math.max(width, height) > targetLong || Math.min(width, height) > targetShort) {
			float s = Math.min((float) targetLong / Math.max(width, height),
					(float) targetShort / Math.min(width, height));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * s)),
					Math.max(1, Math.round(height * s)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "compressImage " + path, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			bitmap.recycle();
		}
	}
}
