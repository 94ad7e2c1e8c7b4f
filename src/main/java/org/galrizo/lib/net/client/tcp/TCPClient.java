package org.galrizo.lib.net.client.tcp;

import org.galrizo.lib.net.client.Client;

/**
 * tcp client,just support reconnect
 *
 */
public interface TCPClient extends Client {

	/**
	 * @return connected or disconnected
	 */
	public boolean connect();

	/**
	 * disconnect
	 */
	public void disconnect();

}
