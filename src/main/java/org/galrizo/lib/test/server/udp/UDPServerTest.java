/*
 * Starts an OIOUDPServer on port 9527, setting a UDPHandler before startService so incoming
 * packages reach it.
 */
package org.galrizo.lib.test.server.udp;

import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.oio.OIOUDPServer;

public class UDPServerTest {

	
	public static void main(String[] args){
		UDPServer server = new OIOUDPServer(9527);
		UDPHandler handler = new UDPHandler();
		server.setHandler(handler);
		server.startService();
	}
}
