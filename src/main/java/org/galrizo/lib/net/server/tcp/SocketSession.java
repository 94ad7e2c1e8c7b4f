/*
 * Describes one client connection as the server sees it. It holds per-connection attributes, the
 * activity timestamps read by the idle check, login state, and the DES key. It also holds the
 * maker/encoder pair chosen for its wire format, and offers both raw and packaged sending.
 */
package org.galrizo.lib.net.server.tcp;

import java.net.SocketAddress;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.encoder.PackageEncoder;
import org.galrizo.lib.stream.PackageMaker;

/**
 * TCP连接会话
 * 
 */
public interface SocketSession {

	public Object getAttribute(String key);

	public void setAttribute(String key, Object obj);

	public Object removeAttribute(String key);

	/**
	 * 最后一次数据交互的时间
	 */
	public long getLastActiveTime();

	public void setLastActiveTime(long lastActiveTime);

	/**
	 * 超过该时间无数据交互则断开
	 */
	public long getMaxKeepAliveTime();

	public void setMaxKeepAliveTime(long maxKeepAliveTime);

	/**
	 * 发送原始数据
	 */
	public void sendData(byte[] data);

	/**
	 * 发送报文
	 */
	public void sendPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData);

	/**
	 * 以服务默认设置发送报文
	 */
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData);

	/**
	 * In the Netty server this stays null until the first received bytes choose a format.
	 */
	public PackageMaker getPackageMaker();

	public void setPackageMaker(PackageMaker packageMaker);

	public PackageEncoder getPackageEncoder();

	public void setPackageEncoder(PackageEncoder packageEncoder);

	/**
	 * Key used when a package is sent encrypted; the base handler sets it at login when the client
	 * supplies an RSA public key.
	 */
	public SecretKey getDESKey();

	public void setDESKey(SecretKey DESKey);

	public boolean isLogin();

	public void setLogin(boolean isLogin);

	/**
	 * 关闭连接
	 */
	public void close();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public long getCreateTime();
}
