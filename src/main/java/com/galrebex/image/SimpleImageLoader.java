/*
 * Shows a remote image in an ImageView through the application's lazy loader, using the view's tag
 * to drop results for a URL the view no longer shows.
 */
package com.galrebex.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galrebex.ctface.GalrebexApplication;

public class SimpleImageLoader {

	// 图像类型：原始图像
	public static int NORMAL_IMG = 10000;
	
	public static int THUMBNAIL_IMG = 10003;
	
	public static void display(ImageView imageView, String url, int type) {
		if (type == THUMBNAIL_IMG) {
			// Inserts a 120 path segment before the file name, so a/b/c.jpg becomes a/b/120/c.jpg;
			// with no slash, lastIndexOf returns -1 and substring(0, -1) throws.
			url = url.substring(0, url.lastIndexOf("/")) + "/" + "120/" + url.substring(url.lastIndexOf("/") + 1);
		}
        imageView.setTag(url);
        imageView.setImageBitmap(GalrebexApplication.mImageLoader.get(url, createImageViewCallback(imageView, url)));
    }

    public static LazyImageLoader.ImageLoaderCallback createImageViewCallback(final ImageView imageView, final String url) {
    	return new LazyImageLoader.ImageLoaderCallback() {
            @Override
            public void refresh(String loadedUrl, Bitmap bitmap) {
            	// 多线程回调，判断url是否为其他线程加载的图像
                if (loadedUrl.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
    }
}
