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
import java.io.UnsupportedEncodingException;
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

	private static final String BOUNDARY_PREFIX = "----GalrebexBoundary";

	private static final String LINE_END = "\r\n";

	public Response get(String url) throws HttpException {
		return request(url, null, null);
	}

	/**
	 * A value that is the absolute path of an existing file goes as a file part, every other
	 * value as a UTF-8 text field.
	 */
	public Response post(String url, List<BasicNameValuePair> params) throws HttpException {
		Multipart body = new Multipart(BOUNDARY_PREFIX);
		try {
			if (params != null) {
				for (BasicNameValuePair pair : params) {
					File file = pair.getValue() == null ? null : new File(pair.getValue());
					if (file != null && file.isAbsolute() && file.isFile()) {
						addFile(body, pair.getName(), file);
					} else {
						body.addText(pair.getName(), pair.getValue());
					}
				}
			}
		} catch (IOException e) {
			throw new HttpException("Request failed: " + url, e);
		}
		return request(url, body.getContentType(), body.finish());
	}

	/**
	 * Uploads the picture at filePath as the file part UPLOAD_FIELD and returns the answer's body.
	 */
	public String createHttpURLConnectionPost(Context context, URL url, String filePath)
			throws IOException, ConnectionTimeoutException, ConnectionFailException {
		Multipart body = new Multipart(BOUNDARY_PREFIX);
		addFile(body, UPLOAD_FIELD, new File(filePath));
		byte[] data = body.finish();

		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			writeBody(conn, body.getContentType(), data);
			return readResponse(conn).asString();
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

	/** Opens url for a request: connect timeout 10 s, read timeout 20 s, no caches. */
	public static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/** Makes the request a POST of body, sent with a fixed length as contentType. */
	public static void writeBody(HttpURLConnection conn, String contentType, byte[] body)
			throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
	}

	/** The body of the answer whose status is code: the error stream from 400 on, in full. */
	public static byte[] readBody(HttpURLConnection conn, int code) throws IOException {
		return readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
	}

	/** Reads in to its end and closes it; a null stream reads as empty. */
	public static byte[] readAll(InputStream in) throws IOException {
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

	/** A GET of url when body is null, else a POST of body as contentType. */
	private Response request(String url, String contentType, byte[] body) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(new URL(url));
			if (body == null) {
				conn.setRequestMethod("GET");
			} else {
				writeBody(conn, contentType, body);
			}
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

	private Response readResponse(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		byte[] data = readBody(conn, code);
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

	/** Adds file as a part of the type its name suggests, application/octet-stream if none. */
	private static void addFile(Multipart body, String name, File file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) {
			type = "application/octet-stream";
		}
		body.addFile(name, file.getName(), type, readAll(new FileInputStream(file)));
	}

	/**
	 * A multipart/form-data body, built part by part in the order of the calls: text fields as
	 * text/plain in UTF-8, files with the content type given.
	 */
	public static class Multipart {

		private final String boundary;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/** The boundary is prefix followed by the time and a random number, in hex. */
		public Multipart(String prefix) {
			boundary = prefix + Long.toHexString(System.currentTimeMillis())
					+ Long.toHexString(Double.doubleToLongBits(Math.random()));
		}

		public String getContentType() {
			return "multipart/form-data; boundary=" + boundary;
		}

		public void addText(String name, String value) {
			write("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
					+ "Content-Type: text/plain; charset=UTF-8" + LINE_END
					+ LINE_END
					+ (value == null ? "" : value) + LINE_END);
		}

		/** data null gives an empty part. */
		public void addFile(String name, String fileName, String contentType, byte[] data) {
			write("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ fileName + "\"" + LINE_END
					+ "Content-Type: " + contentType + LINE_END
					+ LINE_END);
			if (data != null) {
				out.write(data, 0, data.length);
			}
			write(LINE_END);
		}

		/** Ends the body and returns it. */
		public byte[] finish() {
			write("--" + boundary + "--" + LINE_END);
			return out.toByteArray();
		}

		private void write(String text) {
			byte[] bytes;
			try {
				bytes = text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError(e); // every Java and Android platform has UTF-8
			}
			out.write(bytes, 0, bytes.length);
		}
	}
}
