/*
 * Checked exception for client-side failures that carries only a message text.
 */
package org.galrizo.lib.net.client.exception;

/**
 * 客户端异常
 * 
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}
}
