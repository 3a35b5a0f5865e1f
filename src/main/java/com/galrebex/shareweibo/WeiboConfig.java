/*
 * Gathers the static settings for sharing to the Sina, Tencent, GRAPH and Renren platforms: each
 * one's app key and secret, API base URL, OAuth authorize and token endpoints and redirect URI,
 * plus the permission scope string sent when authorizing. Nothing is computed here; other code
 * reads the fields directly.
 */
package com.galrebex.shareweibo;

import android.annotation.SuppressLint;

/**
 * Suppresses the Android lint ParserError check for the whole class.
 */
@SuppressLint("ParserError")
public class WeiboConfig {
	/** 开放平台申请的APPKEY **/
	public static final String CONSUMERKEY_SINA = "YOUR_SINA_APP_KEY";
	/**
	 * Each platform has one key constant and a matching secret constant below, paired by the same
	 * suffix.
	 */
	public static final String CONSUMERKEY_TENCENT = "YOUR_TENCENT_APP_KEY";
	public static final String CONSUMERKEY_GRAPH = "YOUR_GRAPH_APP_KEY";
	public static final String CONSUMERKEY_RENREN = "YOUR_RENREN_APP_KEY";

	/** 开放平台申请的APPKEY对应的SECRET **/
	public static final String CONSUMERSECRET_SINA = "YOUR_SINA_APP_SECRET";
	public static final String CONSUMERSECRET_TENCENT = "YOUR_TENCENT_APP_SECRET";
	public static final String CONSUMERSECRET_GRAPH = "YOUR_GRAPH_APP_SECRET";
	public static final String CONSUMERSECRET_RENREN = "YOUR_RENREN_APP_SECRET";

	/**
	 * Labels that tell the two weibo platforms apart, separate from the endpoint constants.
	 */
	public static final String SINA_WEIBO = "sina_weibo";
	public static final String TENCENT_WEIBO = "tencent_weibo";

	/** 腾讯微博开放平台，基本url **/
	public static final String TENCENT_V2_OPEN_BASE_URL = "https://open.t.qq.com/api/";
	/** 腾讯微博开放平台，v2版本授权access调用的url **/
	public static final String TENCENT_V2_OAUTH_BASE_URL = "https://open.t.qq.com/cgi-bin/oauth2/access_token";
	/** 腾讯微博开放平台，v2版本获取认证码的url **/
	public static String TENCENT_URL_OAUTH2_ACCESS_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	/**
	 * The authorize URLs, including this one, and SCOPE are not final, so any code can reassign
	 * them at runtime and all later readers see the new value.
	 */
	public static String SINA_URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	public static String GRAPH_URL_OAUTH2_ACCESS_AUTHORIZE = "https://graph.qq.com/oauth2.0/authorize ";
	/** 腾讯微博开放平台，应用授权的url参数 **/
	public static String SCOPE = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";

	/** 新浪微博开放平台，基本url **/
	public static final String SINA_V2_OPEN_BASE_URL = "https://upload.api.weibo.com/2/";
	/** 新浪微博开放平台，v2版本授权access调用的url **/
	public static final String SINA_V2_OAUTH_ACCESS_URL = "https://api.weibo.com/oauth2/access_token";

	public static final String GRAPH_V2_OPEN_BASE_URL = "https://open.t.qq.com/api/";

	public static final String GRAPH_V2_OAUTH_BASE_URL = "https://open.t.qq.com/cgi-bin/oauth2/access_token";

	public static String RENREN_URL_OAUTH2_ACCESS_AUTHORIZE = "https://graph.renren.com/oauth/authorize";

	/**
	 * Renren's API base is a single REST endpoint rather than a path prefix like the others.
	 */
	public static final String RENREN_V2_OPEN_BASE_URL = "http://api.renren.com/restserver.do";

	/**
	 * 刷新或者获取token地址
	 */
	public static final String RENREN_V2_OAUTH_BASE_URL = "https://graph.renren.com/oauth/token";

	/** 默认authorize地址，请提交到你的开放平台设置为授权地址 **/
	public static final String SINA_DEFAULT_REDIRECT_URI = "http://sns.whalecloud.com/sina2/callback";
	public static final String TENCENT_DEFAULT_REDIRECT_URI = "http://apk.91.com/Soft/Android/com.galrebex.ctface-20120419-1.0.2.html";

	/**
	 * This redirect uses a custom auth scheme instead of an http address.
	 */
	public static final String GRAPH_DEFAULT_REDIRECT_URI = "auth://tauth.qq.com/";

	public static final String RENREN_DEFAULT_REDIRECT_URI = "http://graph.renren.com/oauth/login_success.html";
}
