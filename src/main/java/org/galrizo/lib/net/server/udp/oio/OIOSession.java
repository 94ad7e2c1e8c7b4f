/*
 * Blocking-socket reply handle for one received datagram: sendPackage encodes the body with the
 * server's app id and the DES key set by the handler, and sendData sends the bytes to the sender
 * over the server's DatagramSocket. Errors in either step are passed to the server handler's
 * exceptionCaught rather than thrown.
 */
package org.galrizo.lib.net.server.udp.oio;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;

public class OIOSession implements SocketSession {

	private UDPServer server;
	
	private DatagramSocket socket;
	

	@Override
	public SocketAddress getRemoteAddress() {
		return  remoteAddress;
	}

	private SocketAddress remoteAddress;
	
	public OIOSession(UDPServer server, DatagramSocket socket,
			SocketAddress remoteAddress) {
		this.server = server;
		this.socket = socket;
		this.remoteAddress = remoteAddress;
	}

	/**
	 *  发送原始消息
	 * @param data
	 */
	public void sendData(byte[] data) {
		try {
			// Sends the whole array as one datagram on the socket the receive loop and other
			// workers' sessions also use.
			DatagramPacket p = new DatagramPacket(data,0,data.length,remoteAddress);

			socket.send(p);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
	}

	
	private SegPackageEncoder encoder = new SegPackageEncoder();

	private SecretKey DESKey;

	@Override
	public void setDESKey(SecretKey DESKey) {
		this.DESKey = DESKey;
	}

	/**
	 * 发送消息
	 * @param isCompressed 
	 * @param isEncrypt
	 * @param isCRC
	 * @param messageId
	 * @param serialNumber
	 * @param bodyData
	 */
	public void sendPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData){
		try {
			byte[] data = encoder.encode(isCompressed, isEncrypt, isCRC, server.getAppId(), messageId, serialNumber, bodyData, DESKey);
			sendData(data);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
	}
}
