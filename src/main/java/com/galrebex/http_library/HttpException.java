package com.galrebex.http_library;

/**
 * A request that failed: no answer, an answer with an error status, or an answer that could not
 * be read. statusCode is the HTTP status, or -1 when there was none.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String message, Exception cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public HttpException(String message, Exception cause) {
		super(message, cause);
	}

	public HttpException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(String message) {
		super(message);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
