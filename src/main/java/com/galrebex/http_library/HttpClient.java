package com.galrebex.http_library;

import android.content.Context;
import android.util.Log;

import com.galrebex.error.ConnectionFailException;
import com.galrebex.error.ConnectionTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP over HttpURLConnection. Bodies are sent as multipart/form-data; answers are read in full.
 */
public class HttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/** Field name of the picture sent by createHttpURLConnectionPost. */
	private static final String UPLOAD_FIELD = "pic";

	private static final String LINE_END = "\r\n";

	public Response get(String url) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(new URL(url));
			conn.setRequestMethod("GET");
			return readResponse(conn);
		} catch (SocketTimeoutException e) {
			throw new HttpException("Timeout: " + url, e);
		} catch (IOException e) {
			throw new HttpException("Request failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A value that is the absolute path of an existing file goes as a file part, every other
	 * value as a UTF-8 text field.
	 */
	public Response post(String url, List<BasicNameValuePair> params) throws HttpException {
		HttpURLConnection conn = null;
		try {
			String boundary = newBoundary();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (BasicNameValuePair pair : params) {
					File file = pair.getValue() == null ? null : new File(pair.getValue());
					if (file != null && file.isAbsolute() && file.isFile()) {
						writeFilePart(body, boundary, pair.getName(), file);
					} else {
						writeTextPart(body, boundary, pair.getName(), pair.getValue());
					}
				}
			}
			writeEnd(body, boundary);
			conn = openConnection(new URL(url));
			return send(conn, boundary, body.toByteArray());
		} catch (SocketTimeoutException e) {
			throw new HttpException("Timeout: " + url, e);
		} catch (IOException e) {
			throw new HttpException("Request failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Uploads the picture at filePath as the file part UPLOAD_FIELD and returns the answer's body.
	 */
	public String createHttpURLConnectionPost(Context context, URL url, String filePath)
			throws IOException, ConnectionTimeoutException, ConnectionFailException {
		String boundary = newBoundary();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeFilePart(body, boundary, UPLOAD_FIELD, new File(filePath));
		writeEnd(body, boundary);

		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			return send(conn, boundary, body.toByteArray()).asString();
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "upload timeout: " + url);
			throw new ConnectionTimeoutException(e.toString());
		} catch (HttpException e) {
			throw new ConnectionFailException(e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "upload failed: " + url, e);
			throw new ConnectionFailException(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private Response send(HttpURLConnection conn, String boundary, byte[] body)
			throws IOException, HttpException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
		return readResponse(conn);
	}

	private Response readResponse(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		byte[] data = readAll(in);
		if (code < 200 || code >= 300) {
			throw new HttpException("HTTP " + code + " from " + conn.getURL(), code);
		}
		return new Response(code, data, charsetOf(conn.getContentType()));
	}

	private static String charsetOf(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String param : contentType.split(";")) {
			String p = param.trim();
			if (p.toLowerCase().startsWith("charset=")) {
				return p.substring(8).trim().replace("\"", "");
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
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

	private static String newBoundary() {
		return "----GalrebexBoundary" + Long.toHexString(System.currentTimeMillis())
				+ Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	private static void writeTextPart(ByteArrayOutputStream body, String boundary, String name,
			String value) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
		sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
		sb.append(LINE_END);
		sb.append(value == null ? "" : value).append(LINE_END);
		body.write(sb.toString().getBytes("UTF-8"));
	}

	private static void writeFilePart(ByteArrayOutputStream body, String boundary, String name,
			File file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) {
			type = "application/octet-stream";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
		sb.append("Content-Type: ").append(type).append(LINE_END);
		sb.append(LINE_END);
		body.write(sb.toString().getBytes("UTF-8"));
		body.write(readAll(new FileInputStream(file)));
		body.write(LINE_END.getBytes("UTF-8"));
	}

	private static void writeEnd(ByteArrayOutputStream body, String boundary) throws IOException {
		body.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
	}
}
