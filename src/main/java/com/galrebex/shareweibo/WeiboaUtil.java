/*
 * Builds the OAuth2 authorize address and the request fields of the Tencent and Sina share calls
 * and of the Tencent token refresh. The fields are NameValuePair lists, which getQueryString turns
 * into a UTF-8 URL-encoded query string. getTencentShareParamsList also looks up the device's IPv4
 * address for clientip.
 */
package com.galrebex.shareweibo;

import com.galrebex.data.Weibo;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Addresses and request fields of the sharing platforms.
 */
public class WeiboaUtil {

	/**
	 * The OAuth2 authorize address: authorizeUrl?client_id=..&redirect_uri=..&response_type=..
	 */
	public static String getUrl(String appKey, String redirectUri, String authorizeUrl,
			String responseType) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", appKey));
		params.add(new BasicNameValuePair("redirect_uri", redirectUri));
		params.add(new BasicNameValuePair("response_type", responseType));
		// The trimmed address gets '?' before the fields, or '&' when it already has a query. For
		// example, "a/authorize?lang=en" becomes
		// "a/authorize?lang=en&client_id=k&redirect_uri=...&response_type=code".
		String base = authorizeUrl.trim();
		return base + (base.indexOf('?') < 0 ? "?" : "&") + getQueryString(params);
	}

	/** name=value pairs joined by "&", both URL-encoded in UTF-8; a null value is empty. */
	public static String getQueryString(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		// A null list gives an empty string, not null.
		if (params == null) {
			return sb.toString();
		}
		for (NameValuePair pair : params) {
			// '&' goes only between pairs, so neither end has one and an empty list gives "".
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Both name and value are encoded, so "a b&c" becomes "a+b%26c"; URLEncoder writes a
			// space as '+'.
			sb.append(encode(pair.getName())).append("=").append(encode(pair.getValue()));
		}
		return sb.toString();
	}

	/** The fields of a Tencent t/add_pic call, without the picture. */
	public static List<NameValuePair> getTencentShareParamsList(String content, Weibo weibo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", WeiboConfig.CONSUMERKEY_TENCENT));
		params.add(new BasicNameValuePair("access_token", weibo.getToken()));
		params.add(new BasicNameValuePair("openid", weibo.getOpenid()));
		// The address is looked up from the network interfaces on each call.
		params.add(new BasicNameValuePair("clientip", getClientIp()));
		params.add(new BasicNameValuePair("oauth_version", "2.a"));
		params.add(new BasicNameValuePair("scope", "all"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("content", content));
		return params;
	}

	/** The fields of a Sina statuses/upload call, without the picture. */
	public static List<NameValuePair> getSinaShareParamsList(String content, Weibo weibo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", weibo.getToken()));
		params.add(new BasicNameValuePair("status", content));
		return params;
	}

	public static List<NameValuePair> getTencentRefreshTokenParamsList(String refreshToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", WeiboConfig.CONSUMERKEY_TENCENT));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		return params;
	}

	/** True for null, "" and text of white space only. */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		// Character.isWhitespace decides, so tabs and newlines count as blank but a non-breaking
		// space (U+00A0) does not.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The phone's first IPv4 address that is not a loopback one, or 127.0.0.1. */
	private static String getClientIp() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the device has no interfaces, hence the
			// null check.
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// The first match in enumeration order wins, so with several active networks
					// the result depends on that order.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}
}
