/*
 * Per-datagram reply handle for the Netty server: sendPackage encodes a package with the server's
 * app id and the DES key set by the handler, then writes the bytes on the bound channel to the
 * sender. Exceptions thrown while encoding or writing in sendPackage go to the server handler's
 * exceptionCaught instead of propagating.
 */
package org.galrizo.lib.net.server.udp.netty;

import java.net.SocketAddress;

import javax.crypto.SecretKey;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;

public class NettySocketSession implements SocketSession {
	
	
	
	private UDPServer server;
	
	private Channel channel ;
	
	private SocketAddress remoteAddress ;
	
	public NettySocketSession(UDPServer server,Channel channel, SocketAddress remoteAddress) {
		this.server = server;
		this.channel = channel;
		this.remoteAddress = remoteAddress;
	}

	/**
	 *  发送原始消息
	 * @param data
	 */
	public void sendData(byte[] data) {
		// Wraps the array without copying, so the caller must not change it until the asynchronous
		// write has finished.
		ChannelBuffer send = ChannelBuffers.wrappedBuffer(data);
		channel.write(send, remoteAddress);
	}
	

	
	private SegPackageEncoder encoder = new SegPackageEncoder();

	private SecretKey DESKey;

	@Override
	public void setDESKey(SecretKey DESKey) {
		// May be null when the address has no login key; encode receives it as is.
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

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

}
