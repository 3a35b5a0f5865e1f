package com.fenberen.imuapp.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.model.User;

/**
 * 终端与应用的信息
 */
public class SystemUtil {

	/**
	 * 应用在 AndroidManifest.xml 的 application 下以 meta-data 给出的子端口类型
	 */
	public static final String META_SUBPORT_TYPE = "IMUSIC_SUBPORT_TYPE";

	/**
	 * 当前登录用户的编号，未登录为 0
	 */
	public static int getUserId(Context context) {
		User user = MusicApplication.getUser();
		return user == null ? 0 : user.getUserId();
	}

	/**
	 * SIM 卡的 IMSI，取不到（无卡、无权限）为 null
	 */
	public static String getExactImsi(Context context) {
		try {
			return telephony(context).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * 终端的 IMEI，取不到为 null
	 */
	@SuppressWarnings("deprecation")
	public static String getExactImei(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * SIM 卡的 IMSI，取不到为空串
	 */
	public static String getImsi(Context context) {
		String imsi = getExactImsi(context);
		return imsi == null ? "" : imsi;
	}

	/**
	 * 应用的版本号（versionName）
	 */
	public static String getAppVersionNum(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * 登录时给出的产品类型
	 */
	public static String getProductType(Context context) {
		return MusicApplication.getProductType();
	}

	/**
	 * meta-data IMUSIC_SUBPORT_TYPE，未设为 null
	 */
	public static String getSubPortType(Context context) throws NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		Object value = info.metaData == null ? null : info.metaData.get(META_SUBPORT_TYPE);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * 渠道：登录时给出的来源
	 */
	public static String getChannel(Context context) {
		return MusicApplication.getSource();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
