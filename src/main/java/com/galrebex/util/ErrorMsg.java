package com.galrebex.util;

/**
 * The error part of a service answer: its error_code and error_msg.
 */
public class ErrorMsg {

	public int code;

	public String msg;

	public ErrorMsg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
