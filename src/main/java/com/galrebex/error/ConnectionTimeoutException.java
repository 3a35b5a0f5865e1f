/*
 * Checked exception signalling a connection timeout; it carries only a message.
 */
package com.galrebex.error;

public class ConnectionTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ConnectionTimeoutException(String message)
	{
		super(message);
	}
}
