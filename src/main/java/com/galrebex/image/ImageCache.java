/*
 * Declares a URL-keyed bitmap cache with get and put. The default bitmap is built once, when the
 * interface is initialized, so GalrebexApplication.mContext must be set by then.
 */
package com.galrebex.image;

import android.graphics.Bitmap;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.ctface.R;

public interface ImageCache {
	
	// 默认图像
	Bitmap mDefaultBitmap = ImageManager.drawableToBitmap(GalrebexApplication.mContext.getResources().getDrawable(R.drawable.star_default_img));

	Bitmap get(String url);

	void put(String url, Bitmap bitmap);
}
