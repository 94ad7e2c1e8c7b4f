/*
 * Callbacks a client invokes with decoded packages, errors from sending, and connection and
 * disconnection events.
 */
package org.galrizo.lib.net.client.handler;

import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.data.SegPackage;

public interface ClientHandler {

	public void handlePackage(Client client,SegPackage pkg) throws Exception;

	public void exceptionCaught(Throwable e);

	public void clientConnected();
	
	public void clientDisConnected();
}
