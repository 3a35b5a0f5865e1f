package com.galrebex.shareweibo;

import android.util.Log;

import com.galrebex.http_library.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to the sharing platforms. The fields of queryString go in the body: as text parts of a
 * multipart/form-data body when there are files, as an x-www-form-urlencoded body when there
 * are none.
 */
public class WeiboHttpClient {

	private static final String TAG = "WeiboHttpClient";

	private static final String KIND_TENCENT_SHARE = "tencentshare";
	private static final String KIND_SINA_SHARE = "sinashare";

	static final String TIMEOUT = "timeout";
	/** Returned when the request failed without an answer (other than a timeout). */
	static final String ERROR = "error";

	static final String BOUNDARY_PREFIX = "----WeiboBoundary";

	/**
	 * files holds (field name, file path) pairs. The answer is reduced by kind: "tencentshare"
	 * gives the errcode of the answer, "sinashare" the body on success or its error_code,
	 * "refreshtoken" the body as it came. Where the answer has no code, the HTTP status is given.
	 */
	public String httpPostWithFile(String url, String queryString, List<NameValuePair> files,
			String kind) {
		byte[] body;
		String contentType;
		try {
			if (files == null || files.isEmpty()) {
				body = (queryString == null ? "" : queryString).getBytes("UTF-8");
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			} else {
				HttpClient.Multipart form = new HttpClient.Multipart(BOUNDARY_PREFIX);
				if (queryString != null && queryString.length() > 0) {
					for (String field : queryString.split("&")) {
						int eq = field.indexOf('=');
						String name = eq < 0 ? field : field.substring(0, eq);
						String value = eq < 0 ? "" : field.substring(eq + 1);
						form.addText(URLDecoder.decode(name, "UTF-8"),
								URLDecoder.decode(value, "UTF-8"));
					}
				}
				for (NameValuePair file : files) {
					File f = new File(file.getValue());
					form.addFile(file.getName(), f.getName(), contentTypeOf(f.getName()),
							HttpClient.readAll(new FileInputStream(f)));
				}
				body = form.finish();
				contentType = form.getContentType();
			}
		} catch (IOException e) {
			Log.e(TAG, kind + " failed: " + url, e);
			return ERROR;
		}
		return post(TAG, kind, url, contentType, body);
	}

	/**
	 * Posts body as contentType to url and returns the answer reduced by kind (see
	 * httpPostWithFile), TIMEOUT or ERROR. The exchange is logged under tag, headed by kind.
	 */
	static String post(String tag, String kind, String url, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = HttpClient.openConnection(new URL(url));
			HttpClient.writeBody(conn, contentType, body);
			int code = conn.getResponseCode();
			String answer = new String(HttpClient.readBody(conn, code), "UTF-8");
			Log.d(tag, kind + " " + code + ": " + answer);
			return reduce(kind, code, answer);
		} catch (SocketTimeoutException e) {
			Log.e(tag, kind + " timeout: " + url);
			return TIMEOUT;
		} catch (IOException e) {
			Log.e(tag, kind + " failed: " + url, e);
			return ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String reduce(String kind, int code, String answer) {
		boolean ok = code >= 200 && code < 300;
		if (KIND_TENCENT_SHARE.equals(kind)) {
			JSONObject json = toJSON(answer);
			if (json != null && json.has("errcode")) {
				return json.optString("errcode");
			}
			return String.valueOf(code);
		}
		if (KIND_SINA_SHARE.equals(kind)) {
			JSONObject json = toJSON(answer);
			if (json != null && json.has("error_code")) {
				return json.optString("error_code");
			}
			return ok ? answer : String.valueOf(code);
		}
		return answer;
	}

	private static JSONObject toJSON(String answer) {
		try {
			return new JSONObject(answer);
		} catch (JSONException e) {
			return null;
		}
	}

	static String contentTypeOf(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".bmp")) {
			return "image/bmp";
		}
		return "application/octet-stream";
	}
}
