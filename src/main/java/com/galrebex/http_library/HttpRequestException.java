/*
 * Thin subclass of HttpException. Each of its constructors passes its arguments unchanged to the
 * matching superclass constructor, so it carries the same message, cause and status code.
 */
package com.galrebex.http_library;

/**
 * Signals that an HTTP problem has occurred.
 */
public class HttpRequestException extends HttpException {

	public HttpRequestException(Exception cause) {
		super(cause);
	}

	public HttpRequestException(String message, Exception cause, int statusCode) {
		super(message, cause, statusCode);
	}

	public HttpRequestException(String message, Exception cause) {
		super(message, cause);
	}

	public HttpRequestException(String message, int statusCode) {
		super(message, statusCode);
	}

	public HttpRequestException(String message) {
		super(message);
	}

}
