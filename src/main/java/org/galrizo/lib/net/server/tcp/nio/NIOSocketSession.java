/*
 * Holds the state of one non-blocking TCP client connection: a queue of outgoing buffers, a
 * package maker and encoder, an optional DES key, a login flag, free-form attributes and activity
 * timestamps. Outgoing bytes are appended to sendBuff, and the channel's selection key is switched
 * to write interest so that the server's selector thread drains the queue. The package maker and
 * encoder start unset. The server installs them when the first bytes arrive, so packaged sends
 * depend on that having happened.
 */
package org.galrizo.lib.net.server.tcp.nio;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.encoder.PackageEncoder;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.stream.PackageMaker;

public class NIOSocketSession implements SocketSession {
	private PackageMaker packageMaker;
	private PackageEncoder packageEncoder;
	private SecretKey DESKey;

	/**
	 * Pending outgoing buffers in send order. Both sendData here and the server's doWrite lock on
	 * this list, and the server reads it directly, so it is protected rather than private.
	 */
	protected List<ByteBuffer> sendBuff = new ArrayList<>();
	private SocketChannel socketChannel;
	private long lastActiveTime = System.currentTimeMillis();
	/**
	 * 300000 ms; this class only stores and reports the value and never checks it.
	 */
	private long maxKeepAliveTime = 5 * 60 * 1000;// 默认5分钟无数据交互则断开
	private Map<String, Object> attributes = new HashMap<>();
	private NIOTCPServer server;
	private boolean isLogin;

	public NIOSocketSession(NIOTCPServer server, SocketChannel socketChannel) {
		this.server = server;
		this.socketChannel = socketChannel;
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

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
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
		try {
			synchronized (sendBuff) {
				sendBuff.add(ByteBuffer.wrap(data));
			}
			// Setting interest to OP_WRITE alone pauses reading on this channel until doWrite
			// empties the queue and restores OP_READ. The wakeup lets a selector blocked in
			// select() see the change.
			SelectionKey key = getSocketChannel().keyFor(server.getSelector());
			key.interestOps(SelectionKey.OP_WRITE);
			server.getSelector().wakeup();
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
	}

	/**
	 * 发送报文
	 */
	@Override
	public void sendPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData) {
		try {
			// Uses the server's appId and this session's DES key. If no encoder has been assigned
			// yet, the thrown exception reaches the handler below and nothing is queued.
			byte[] data = getPackageEncoder().encode(isCompressed, isEncrypt, isCRC, server.getAppId(), messageId, serialNumber, bodyData, getDESKey());
			sendData(data);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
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
	public void setDESKey(SecretKey dESKey) {
		DESKey = dESKey;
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
		// Teardown is left to the server, which removes this session from its session manager.
		server.closeClient(socketChannel);
	}

	@Override
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData) {
		// Falls back to the server-wide defaults, each false until the matching setDefault method
		// is called.
		sendPackage(server.getDefaultIsCompressed(), server.getDefaultIsEncrypt(), server.getDefaultIsCRC(), messageId, serialNumber, bodyData);
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return socketChannel.socket().getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return socketChannel.socket().getLocalSocketAddress();
	}

	private long createTime = System.currentTimeMillis();

	@Override
	public long getCreateTime() {
		return createTime;
	}
}
