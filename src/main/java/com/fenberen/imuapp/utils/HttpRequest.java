package com.fenberen.imuapp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.User;

/**
 * 音乐服务的 HTTP 请求：地址由基地址、路径和查询参数直接拼成，回答按 UTF-8 文本返回。
 * HTTP 错误以 IOException 抛出（404 为 FileNotFoundException）。
 */
public class HttpRequest {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;

	/**
	 * 请求 SDK 服务（MusicApplication.SERVICE_URL 下）
	 * @param url 服务下的路径，以 "?" 或 "&" 结尾
	 * @param param 查询参数
	 * @param open true：请求自带凭据（签名）或无需登录；false：auth.do 命令，带上登录得到的会话
	 */
	public static String HttpRequest4String(String url, String param, boolean open) throws IOException {
		return request(MusicApplication.SERVICE_URL + url + param, null, open ? null : sessionCookie(),
				CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	/**
	 * 请求系统属性给出的其他服务
	 * @param baseUrl 服务的基地址，为 null 时抛出 MusicException
	 * @param open 同上
	 */
	public static String HttpRequest4String(String baseUrl, String url, String param, int connectTimeout,
			int readTimeout, boolean open) throws IOException, MusicException {
		if (baseUrl == null) {
			throw new MusicException("no address for " + url);
		}
		return request(baseUrl + url + param, null, open ? null : sessionCookie(), connectTimeout, readTimeout);
	}

	/**
	 * 以表单 POST 提交（body 为已编码的 application/x-www-form-urlencoded 内容）
	 */
	public static String HttpPost4String(String url, String body, int connectTimeout, int readTimeout)
			throws IOException {
		return request(url, body, null, connectTimeout, readTimeout);
	}

	private static String sessionCookie() {
		User user = MusicApplication.getUser();
		return user == null ? null : "JSESSIONID=" + user.getSessionId();
	}

	private static String request(String address, String body, String cookie, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					answer.write(buffer, 0, n);
				}
				return new String(answer.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
