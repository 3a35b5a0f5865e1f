package com.galrebex.image_library;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	private Utils() {
	}

	/**
	 * The memory class of this device in megabytes: the heap an application should keep within.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
