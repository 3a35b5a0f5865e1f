/*
 * Checked exception signalling a failed network connection; it carries only a message.
 */
package com.galrebex.error;

/**
 * 网络连接失败
 */
public class ConnectionFailException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ConnectionFailException(String message)
	{
		super(message);
	}
}
