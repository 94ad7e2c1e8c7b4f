/*
 * Session bound to one Netty channel. It keeps attributes, login state, timestamps, and the maker,
 * encoder and DES key picked for its connection, and it sends by writing to the channel. Packaged
 * sends go through the session's encoder with the owning server's app id and the session key. Any
 * encoding or write failure is passed to the server's handler instead of being thrown. The session
 * manager's idle check reads the two time fields.
 */
package org.galrizo.lib.net.server.tcp.netty;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.encoder.PackageEncoder;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.stream.PackageMaker;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

/**
 * Netty TCP连接的对话
 * 
 */
public class NettySocketSession implements SocketSession {
	private PackageMaker packageMaker;
	private PackageEncoder packageEncoder;
	private SecretKey DESKey;

	private Channel channel;
	/**
	 * Starts at creation time, so a connection that never sends is still closed after the
	 * keep-alive time.
	 */
	private long lastActiveTime = System.currentTimeMillis();
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private long maxKeepAliveTime = 5 * 60 * 1000;// 默认5分钟无数据交互则断开
	private Map<String, Object> attributes = new ConcurrentHashMap<>();
	private NettyTCPServer server;
	private boolean isLogin;
	private long createTime = System.currentTimeMillis();

	public NettySocketSession(NettyTCPServer server, Channel channel) {
		this.server = server;
		this.channel = channel;
	}

	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public void setAttribute(String key, Object obj) {
		attributes.put(key, obj);
	}

	@Override
	public Object removeAttribute(String key) {
		return attributes.remove(key);
	}

	@Override
	public long getLastActiveTime() {
		return lastActiveTime;
	}

	@Override
	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	@Override
	public long getMaxKeepAliveTime() {
		return maxKeepAliveTime;
	}

	@Override
	public void setMaxKeepAliveTime(long maxKeepAliveTime) {
		this.maxKeepAliveTime = maxKeepAliveTime;
	}

	@Override
	public void sendData(byte[] data) {
		// Wraps the array without copying and queues the write; the call returns before the bytes
		// reach the socket.
		channel.write(ChannelBuffers.wrappedBuffer(data));
	}

	@Override
	public void sendPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData) {
		try {
			// The encoder stays null until the first received data chooses a format, so sending
			// before then throws NullPointerException, which is caught below and reported.
			byte[] data = getPackageEncoder().encode(isCompressed, isEncrypt, isCRC, server.getAppId(), messageId, serialNumber, bodyData, getDESKey());
			sendData(data);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
	}

	@Override
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData) {
		// Reads the server's current defaults on every call, so changing them affects later sends.
		sendPackage(server.getDefaultIsCompressed(), server.getDefaultIsEncrypt(), server.getDefaultIsCRC(), messageId, serialNumber, bodyData);
	}

	@Override
	public PackageMaker getPackageMaker() {
		return packageMaker;
	}

	@Override
	public void setPackageMaker(PackageMaker packageMaker) {
		this.packageMaker = packageMaker;
	}

	@Override
	public PackageEncoder getPackageEncoder() {
		return packageEncoder;
	}

	@Override
	public void setPackageEncoder(PackageEncoder packageEncoder) {
		this.packageEncoder = packageEncoder;
	}

	@Override
	public SecretKey getDESKey() {
		return DESKey;
	}

	@Override
	public void setDESKey(SecretKey DESKey) {
		this.DESKey = DESKey;
	}

	@Override
	public boolean isLogin() {
		return isLogin;
	}

	@Override
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	@Override
	public void close() {
		// Only closes the channel; removing the session and notifying the handler happen in the
		// channel-closed callback.
		channel.close();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return channel.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return channel.getLocalAddress();
	}

	@Override
	public long getCreateTime() {
		return createTime;
	}
}
