/*
 * Defines the UDP server contract: configure the receive buffer, app id and packet handler, start
 * listening, and send raw byte ranges to a remote address.
 */
package org.galrizo.lib.net.server.udp;

import java.net.SocketAddress;

import org.galrizo.lib.net.server.udp.handler.UDPServerHandler;

public interface UDPServer {

	public void setReceiveBufferSize(int buffSize);
	
	public int  getAppId();

	public void setAppId(int appId);
	
	public void setHandler(UDPServerHandler handler);
	
	public UDPServerHandler getHandler();
	
	public void startService();
	
	public void send(byte[] data, int offset, int length, SocketAddress remoteAddress);
	
	public void send(byte[] data, SocketAddress address);
	
}
