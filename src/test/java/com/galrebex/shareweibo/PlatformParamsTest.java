/*
 * Tests that the sharing helpers build the OAuth addresses, the query strings and the per-platform
 * request parameters. Maps of the parameter lists are compared with expected maps. The Renren
 * signature is recomputed independently with MD5, so the test checks the signing rule and not only
 * its output.
 */
package com.galrebex.shareweibo;

import android.os.Bundle;

import com.galrebex.data.Weibo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformParamsTest {

	/**
	 * Parameters keep their order; a repeated name keeps only its last value.
	 */
	private static Map<String, String> map(List<NameValuePair> params) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (NameValuePair p : params) {
			m.put(p.getName(), p.getValue());
		}
		return m;
	}

	@Test
	public void authorizeAddressAndQueryStringsAreEncoded() throws Exception {
		// The redirect address is percent-encoded, and the parameters follow in a fixed order:
		// client_id, redirect_uri, response_type.
		assertEquals("https://api.weibo.com/oauth2/authorize?client_id=KEY"
				+ "&redirect_uri=http%3A%2F%2Fsns.whalecloud.com%2Fsina2%2Fcallback&response_type=code",
				WeiboaUtil.getUrl("KEY", "http://sns.whalecloud.com/sina2/callback",
						WeiboConfig.SINA_URL_OAUTH2_ACCESS_AUTHORIZE, "code"));
		// a trailing space is dropped; an address with a query goes on with '&'
		assertEquals("https://graph.qq.com/oauth2.0/authorize?client_id=K&redirect_uri=auth%3A%2F%2Ftauth.qq.com%2F"
				+ "&response_type=token", WeiboaUtil.getUrl("K", WeiboConfig.GRAPH_DEFAULT_REDIRECT_URI,
						WeiboConfig.GRAPH_URL_OAUTH2_ACCESS_AUTHORIZE, "token"));
		assertTrue(WeiboaUtil.getUrl("K", "r", "https://x/a?display=mobile", "code")
				.startsWith("https://x/a?display=mobile&client_id=K&"));

		// The text holds Chinese, '@', '%', '&', '+' and a URL, all of which must be encoded.
		String content = "我像@苏子墨 91%! a=b&c+d http://x/?q=1";
		String query = WeiboaUtil.getQueryString(Arrays.<NameValuePair>asList(
				new BasicNameValuePair("status", content), new BasicNameValuePair("empty", null)));
		// A null value comes out as an empty value, and the status value may contain only
		// form-encoded characters.
		assertTrue(query, query.matches("status=[A-Za-z0-9%+._*-]+&empty="));
		// Index 7 skips "status=", and decoding must give back the exact text.
		assertEquals(content, URLDecoder.decode(query.substring(7, query.indexOf('&')), "UTF-8"));
	}

	@Test
	public void shareAndRefreshParamsCarryThePlatformsFields() {
		Weibo weibo = new Weibo();
		weibo.setToken("tok");
		weibo.setOpenid("oid");

		Map<String, String> qq = map(WeiboaUtil.getTencentShareParamsList("内容", weibo));
		// The client IP is taken out before the comparison because its value can vary; only its
		// dotted four-number form is checked.
		assertTrue(qq.remove("clientip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("oauth_consumer_key", WeiboConfig.CONSUMERKEY_TENCENT);
		expected.put("access_token", "tok");
		expected.put("openid", "oid");
		expected.put("oauth_version", "2.a");
		expected.put("scope", "all");
		expected.put("format", "json");
		expected.put("content", "内容");
		// Map equality ignores entry order, so this checks only names and values.
		assertEquals(expected, qq);

		expected.clear();
		expected.put("access_token", "tok");
		expected.put("status", "内容");
		assertEquals(expected, map(WeiboaUtil.getSinaShareParamsList("内容", weibo)));

		expected.clear();
		expected.put("client_id", WeiboConfig.CONSUMERKEY_TENCENT);
		expected.put("grant_type", "refresh_token");
		expected.put("refresh_token", "rt");
		assertEquals(expected, map(WeiboaUtil.getTencentRefreshTokenParamsList("rt")));
	}

	@Test
	public void renrenParamsAreSignedAndFileTypesNamed() throws Exception {
		Bundle params = new Bundle();
		params.putString("access_token", "tok");
		params.putString("caption", "我的照片 a&b");
		params.putString("format", "json");
		params.putString("method", "photos.upload");
		params.putString("aid", "0");
		params.putString("sig", "stale");
		// prepareParams fills in api_key, v and call_id, keeps the given format, and replaces the
		// stale sig.
		Renren.prepareParams(params);

		assertEquals(WeiboConfig.CONSUMERKEY_RENREN, params.getString("api_key"));
		assertEquals("1.0", params.getString("v"));
		assertTrue(params.getString("call_id").matches("\\d+"));
		assertEquals("json", params.getString("format"));
		StringBuilder text = new StringBuilder();
		// The signature text is every key except sig, sorted, written as key=value pairs with no
		// separators, followed by the secret.
		for (String key : new TreeSet<String>(params.keySet())) {
			if (!key.equals("sig")) {
				text.append(key).append('=').append(params.getString(key));
			}
		}
		text.append(WeiboConfig.CONSUMERSECRET_RENREN);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
		// %032x keeps leading zeros, so the digest compares as 32 lowercase hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), params.getString("sig"));

		Bundle bare = new Bundle();
		Renren.prepareParams(bare);
		// With no format given, the default is upper-case "JSON".
		assertEquals("JSON", bare.getString("format"));

		// The extension is matched regardless of case, and any unknown extension falls back to
		// octet-stream.
		assertEquals("image/jpeg", Renren.parseContentType("1365.JPG"));
		assertEquals("image/jpeg", Renren.parseContentType("a.jpeg"));
		assertEquals("image/png", Renren.parseContentType("a.png"));
		assertEquals("image/gif", Renren.parseContentType("a.gif"));
		assertEquals("application/octet-stream", Renren.parseContentType("a.txt"));
	}
}
