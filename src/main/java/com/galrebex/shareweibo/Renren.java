package com.galrebex.shareweibo;

import android.os.Bundle;
import android.util.Log;

import com.galrebex.http_library.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calls of the Renren REST server (restserver.do).
 */
public class Renren {

	private static final String TAG = "Renren";

	/** The bytes of the file, or null when it cannot be read. */
	public static byte[] fileToByteArray(File file) {
		try {
			return HttpClient.readAll(new FileInputStream(file));
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + file, e);
			return null;
		}
	}

	/**
	 * Adds the fixed fields of a call (api_key, v=1.0, call_id, format=JSON unless the caller set
	 * one) and its signature "sig": the MD5 hex of the fields sorted by name, each as name=value,
	 * joined without separator and followed by the app secret.
	 */
	public static void prepareParams(Bundle params) {
		params.putString("api_key", WeiboConfig.CONSUMERKEY_RENREN);
		params.putString("v", "1.0");
		params.putString("call_id", String.valueOf(System.currentTimeMillis()));
		if (params.getString("format") == null) {
			params.putString("format", "JSON");
		}
		params.remove("sig");

		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(key).append("=").append(valueOf(params, key));
		}
		sb.append(WeiboConfig.CONSUMERSECRET_RENREN);
		params.putString("sig", md5(sb.toString()));
	}

	public static String parseContentType(String fileName) {
		return WeiboHttpClient.contentTypeOf(fileName);
	}

	/**
	 * Posts params as text fields and data as the file part named field. Returns the answer's
	 * body, "timeout" when the request timed out, "error" when it failed without an answer.
	 */
	public static String uploadFile(String url, Bundle params, String field, String fileName,
			String contentType, byte[] data) {
		HttpClient.Multipart body = new HttpClient.Multipart(WeiboHttpClient.BOUNDARY_PREFIX);
		if (params != null) {
			for (String key : params.keySet()) {
				body.addText(key, valueOf(params, key));
			}
		}
		body.addFile(field, fileName, contentType, data);
		return WeiboHttpClient.post(TAG, "upload", url, body.getContentType(), body.finish());
	}

	private static String valueOf(Bundle params, String key) {
		Object value = params.get(key);
		return value == null ? "" : value.toString();
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
