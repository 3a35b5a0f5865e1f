/*
 * Treats each item's string as an http url, downloads it, and decodes the bytes with the inherited
 * two-pass sampled decode at mImageWidth × mImageHeight. A malformed url, a non-200 status, an IO
 * error or an empty body all yield null. ImageWorker's task then neither caches nor shows
 * anything.
 */
package com.galrebex.image_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galrebex.http_library.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer whose items are image urls: it downloads each one and decodes it down to the
 * requested size.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";

	/**
	 * Timeouts are in milliseconds: 15 s to connect and 20 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String url = String.valueOf(data);
		byte[] bytes = downloadUrl(url);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return decodeSampledBitmapFromByteArray(bytes, mImageWidth, mImageHeight);
	}

	private byte[] downloadUrl(String urlString) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Only 200 counts as success; any other status, such as 204, returns null without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + urlString + ": " + conn.getResponseCode());
				return null;
			}
			in = conn.getInputStream();
			return HttpClient.readAll(in);
		} catch (IOException e) {
			Log.w(TAG, "download " + urlString + " failed", e);
			return null;
		} finally {
			// The stream is closed and the connection dropped on every path, including the early
			// return for a bad status.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
