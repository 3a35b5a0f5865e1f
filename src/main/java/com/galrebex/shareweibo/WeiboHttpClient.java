package com.galrebex.shareweibo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 20000;

	static final String LINE_END = "\r\n";

	/**
	 * files holds (field name, file path) pairs. The answer is reduced by kind: "tencentshare"
	 * gives the errcode of the answer, "sinashare" the body on success or its error_code,
	 * "refreshtoken" the body as it came. Where the answer has no code, the HTTP status is given.
	 */
	public String httpPostWithFile(String url, String queryString, List<NameValuePair> files,
			String kind) {
		HttpURLConnection conn = null;
		try {
			byte[] body;
			String contentType;
			if (files == null || files.isEmpty()) {
				body = (queryString == null ? "" : queryString).getBytes("UTF-8");
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			} else {
				String boundary = newBoundary();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (queryString != null && queryString.length() > 0) {
					for (String field : queryString.split("&")) {
						int eq = field.indexOf('=');
						String name = eq < 0 ? field : field.substring(0, eq);
						String value = eq < 0 ? "" : field.substring(eq + 1);
						writeTextPart(out, boundary, URLDecoder.decode(name, "UTF-8"),
								URLDecoder.decode(value, "UTF-8"));
					}
				}
				for (NameValuePair file : files) {
					File f = new File(file.getValue());
					writeFilePart(out, boundary, file.getName(), f.getName(),
							contentTypeOf(f.getName()), readAll(new FileInputStream(f)));
				}
				writeEnd(out, boundary);
				body = out.toByteArray();
				contentType = "multipart/form-data; boundary=" + boundary;
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String answer = new String(readAll(in), "UTF-8");
			Log.d(TAG, kind + " " + code + ": " + answer);
			return reduce(kind, code, answer);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, kind + " timeout: " + url);
			return TIMEOUT;
		} catch (IOException e) {
			Log.e(TAG, kind + " failed: " + url, e);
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

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	static String newBoundary() {
		return "----WeiboBoundary" + Long.toHexString(System.currentTimeMillis())
				+ Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	static void writeTextPart(ByteArrayOutputStream out, String boundary, String name, String value)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
		sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
		sb.append(LINE_END);
		sb.append(value == null ? "" : value).append(LINE_END);
		out.write(sb.toString().getBytes("UTF-8"));
	}

	static void writeFilePart(ByteArrayOutputStream out, String boundary, String name,
			String fileName, String contentType, byte[] data) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"; filename=\"").append(fileName).append("\"").append(LINE_END);
		sb.append("Content-Type: ").append(contentType).append(LINE_END);
		sb.append(LINE_END);
		out.write(sb.toString().getBytes("UTF-8"));
		if (data != null) {
			out.write(data);
		}
		out.write(LINE_END.getBytes("UTF-8"));
	}

	static void writeEnd(ByteArrayOutputStream out, String boundary) throws IOException {
		out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
	}
}
