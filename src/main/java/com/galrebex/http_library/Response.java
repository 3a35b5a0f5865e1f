package com.galrebex.http_library;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a request, read in full: its status, its body and the charset the server named
 * (UTF-8 when it named none).
 */
public class Response {

	private final int statusCode;
	private final byte[] body;
	private final String charset;

	public Response(int statusCode, byte[] body, String charset) {
		this.statusCode = statusCode;
		this.body = body == null ? new byte[0] : body;
		this.charset = charset == null ? "UTF-8" : charset;
	}

	public String asString() {
		try {
			return new String(body, charset);
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				return new String(body);
			}
		}
	}

	public InputStream asStream() {
		return new ByteArrayInputStream(body);
	}

	public JSONObject asJSONObject() throws HttpException {
		try {
			return new JSONObject(asString());
		} catch (JSONException e) {
			throw new HttpException("Not a JSON object: " + e.getMessage(), e, statusCode);
		}
	}
}
