/*
 * Runs on the pool for one received datagram: it wraps the sender in an OIOSession and passes the
 * packet data to the server's handler, reporting any throwable to exceptionCaught.
 */
package org.galrizo.lib.net.server.udp.oio;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;

public class Worker implements Runnable {

	private DatagramPacket packet;
	private DatagramSocket socket;
	private UDPServer server;

	public Worker(DatagramPacket packet, DatagramSocket socket, UDPServer server) {
		this.packet = packet;
		this.socket = socket;
		this.server = server;
	}

	@Override
	public void run() {
		try {
			SocketSession session = new OIOSession(server, socket, packet.getSocketAddress());
			
 			// Offset and length come from the packet because a datagram may fill only part of the
 			// buffer.
 			server.getHandler().handlePackage(packet.getData(), packet.getOffset(), packet.getLength(),server,session);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}

	}
}
