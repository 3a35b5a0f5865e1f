package com.fenberen.imuapp.app;

import com.fenberen.imuapp.model.SystemProperties;
import com.fenberen.imuapp.model.User;

/**
 * 音乐SDK的会话：登录时记下的终端与账号信息、当前用户，以及服务下发的系统属性。
 */
public class MusicApplication {

	/**
	 * SDK 服务的地址：系统属性、登录和 auth.do 命令都在它下面
	 */
	public static final String SERVICE_URL = "http://music.fenberen.example/imusic/";

	private static SystemProperties properties;
	private static User user;
	private static String imsi;
	private static String accountType;
	private static String account;
	private static String source;
	private static String productType;
	private static String version;

	public static SystemProperties getProperties() {
		return properties;
	}

	public static void setProperties(SystemProperties properties) {
		MusicApplication.properties = properties;
	}

	/**
	 * 访问统计的地址，系统属性未取到时为 null
	 */
	public static String getFbUrl() {
		return properties == null ? null : properties.getFbUrl();
	}

	public static User getUser() {
		return user;
	}

	public static void setUser(User user) {
		MusicApplication.user = user;
	}

	public static void setImsi(String imsi) {
		MusicApplication.imsi = imsi;
	}

	public static void setAccountType(String accountType) {
		MusicApplication.accountType = accountType;
	}

	public static void setAccount(String account) {
		MusicApplication.account = account;
	}

	public static String getSource() {
		return source;
	}

	public static void setSource(String source) {
		MusicApplication.source = source;
	}

	public static String getProductType() {
		return productType;
	}

	public static void setProductType(String productType) {
		MusicApplication.productType = productType;
	}

	public static void setVersion(String version) {
		MusicApplication.version = version;
	}
}
