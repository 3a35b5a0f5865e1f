/*
 * Sets up process-wide state when the app process starts and exposes it through static fields: the
 * application instance and context, an image loader, the default shared preferences and two
 * database handles, which onTerminate closes. The version name and a first-run flag are computed
 * once in onCreate and read back through getters.
 */
package com.galrebex.ctface;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galrebex.db.AilexingDatabase;
import com.galrebex.db.WeiboDatabase;
import com.galrebex.image.LazyImageLoader;
import com.galrebex.image_library.ImageCache;
import com.galrebex.preferences.Preferences;

import java.io.File;

public class GalrebexApplication extends Application {
	private static final String TAG = GalrebexApplication.class.getSimpleName();
	private static final boolean DEBUG = false;

	public static final String PACKAGE_NAME = "com.galrebex.ctface";

	private static GalrebexApplication mInstance;
	public static SharedPreferences mPrefs;
	public static WeiboDatabase mDb;
	public static AilexingDatabase ailexingDb;

	public static LazyImageLoader mImageLoader;
	public static ImageCache mImageCache;

	public static Context mContext;

	private String mVersion = null;
	private boolean mIsFirstRun;
	
	public static GalrebexApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mContext = this.getApplicationContext();
		mImageLoader = new LazyImageLoader();

		mVersion = getVersionString(this);
		// The first-run check runs before the default preferences are loaded and their defaults
		// set up, so it reports whether the preferences file existed when the process started.
		mIsFirstRun = checkIfIsFirstRun();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Preferences.setupDefaults(mPrefs);

		mDb = WeiboDatabase.getInstance(this);
		ailexingDb = AilexingDatabase.getInstance(this);
	}

	/**
	 * Creates the cache on the first call only; later calls return that same cache and ignore
	 * their cacheParams.
	 */
	public ImageCache getImageCache(ImageCache.ImageCacheParams cacheParams) {
		if (mImageCache == null) {
			mImageCache = new ImageCache(this, cacheParams);
		}
		return mImageCache;
	}

	private static String getVersionString(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					PACKAGE_NAME, 0);
			return String.valueOf(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing default preferences XML file at this fixed app data path counts as a first run.
	 */
	private boolean checkIfIsFirstRun() {
		File file = new File(
				"/data/data/com.galrebex.ctface/shared_prefs/com.galrebex.ctface_preferences.xml");
		return !file.exists();
	}

	public String getVersion() {
		return (mVersion != null) ? mVersion : "";
	}

	public boolean getIsFirstRun() {
		return mIsFirstRun;
	}

	@Override
	public void onTerminate() {
		mDb.close();
		ailexingDb.close();
		super.onTerminate();
	}

}
