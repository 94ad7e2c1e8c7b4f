/*
 * Callback contract a server invokes for each received datagram, with a reply session, and for
 * reporting errors.
 */
package org.galrizo.lib.net.server.udp.handler;

import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;

public interface UDPServerHandler {
	
	public void handlePackage(byte[] data, int offset, int length,UDPServer server,  SocketSession session) throws Exception ;
	
	public void exceptionCaught(Throwable e);

}
