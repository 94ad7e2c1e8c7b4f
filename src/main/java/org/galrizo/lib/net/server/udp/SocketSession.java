package org.galrizo.lib.net.server.udp;

import java.net.SocketAddress;

import javax.crypto.SecretKey;

public interface SocketSession {
	
	/** Return the remote address where this session is connected to.
	 * 
	 * @return
	 */
	public SocketAddress getRemoteAddress();
	
	/**
	 *  发送原始消息
	 * @param data
	 */
	public void sendData(byte[] data) ;
	
	
	/**
	 * 发送消息
	 * @param isCompressed 
	 * @param isEncrypt
	 * @param isCRC
	 * @param messageId
	 * @param serialNumber
	 * @param bodyData
	 */
	public void sendPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC,short  messageId, int serialNumber, byte[] bodyData);

	/**
	 * 设置登陆时发给该地址的DES密钥, 加密收发时使用
	 * @param DESKey
	 */
	public void setDESKey(SecretKey DESKey);
}
