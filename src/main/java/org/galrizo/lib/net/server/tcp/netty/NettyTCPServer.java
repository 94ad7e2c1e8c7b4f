/*
 * Netty-based server. startService binds a port with a pipeline holding one shared upstream
 * handler, which creates a session per connection and forwards each received chunk to
 * dataReceived. The first non-empty chunk on a connection picks its wire format by its first byte:
 * the Seg STX byte selects the Seg maker and encoder, byte 0x47 selects the WebSocket maker and
 * encoder, and anything else fails. Later chunks go straight to the chosen maker. Broadcasts, the
 * connection count and idle closing all run through one session manager, and the default send
 * flags are kept here.
 */
package org.galrizo.lib.net.server.tcp.netty;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.encoder.PackageEncoder;
import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.galrizo.lib.net.encoder.WebSocketEncoder;
import org.galrizo.lib.net.server.tcp.BroadcastFilter;
import org.galrizo.lib.net.server.tcp.SessionManager;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.net.server.tcp.handler.BaseTCPServerHandler;
import org.galrizo.lib.net.server.tcp.handler.TCPServerHandler;
import org.galrizo.lib.net.server.tcp.pkg.SegPackageMaker;
import org.galrizo.lib.net.server.tcp.pkg.WebSocketPackageMaker;
import org.galrizo.lib.stream.PackageMaker;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * TCP服务
 * 
 * Netty 实现服务端
 *
 */
public class NettyTCPServer implements TCPServer {
	private int port;
	private int appId = 102;
	private SessionManager sessionManager = new SessionManager();
	/**
	 * One encoder of each kind is shared by all sessions; SegPackageEncoder has no fields, and
	 * WebSocketEncoder holds only its own Seg encoder.
	 */
	private PackageEncoder segPackageEncoder = new SegPackageEncoder();
	private PackageEncoder websocketPackageEncoder = new WebSocketEncoder();
	private TCPServerHandler handler = new BaseTCPServerHandler();
	/**
	 * One handler instance serves every channel, so it keeps no per-connection state and finds
	 * sessions through the session manager.
	 */
	private SimpleNettyTCPHandler nettyHandler = new SimpleNettyTCPHandler(this);
	/**
	 * The default flags start false: no compression, no encryption and no CRC.
	 */
	private boolean isCompressed;
	private boolean isEncrypt;
	private boolean isCRC;

	public NettyTCPServer(int port) {
		this.port = port;
	}

	/**
	 * 启动服务
	 */
	@Override
	public void startService() {
		// Boss and worker threads come from unbounded cached pools.
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// The child. prefix applies the option to accepted connections; tcpNoDelay sends small
		// packages without Nagle delay.
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				// Each channel's pipeline holds the same handler and no framing decoder, so chunks
				// reach dataReceived exactly as the socket delivers them.
				return Channels.pipeline(nettyHandler);
			}
		});
		bootstrap.bind(new InetSocketAddress(port));
		System.out.println("netty tcp server ready![" + port + "]");
	}

	/**
	 * 读取数据, 首次获取的数据根据标志选择不同的报文封装器
	 */
	void dataReceived(Channel channel, byte[] data) throws Exception {
		SocketSession session = sessionManager.getSession(channel);
		// An unknown channel or an empty chunk is ignored and does not refresh the activity time.
		if (session == null || data.length == 0) {
			return;
		}
		session.setLastActiveTime(System.currentTimeMillis());

		PackageMaker packageMaker = session.getPackageMaker();
		if (packageMaker == null) {
			// Only the first chunk is inspected; once a maker is set, later data is not checked
			// again.
			if (data[0] == Constant.STX) {// SEG报文格式
				packageMaker = new SegPackageMaker(this, session);
				session.setPackageEncoder(segPackageEncoder);
			} else if (data[0] == 0x47) {
				packageMaker = new WebSocketPackageMaker(this, session);
				session.setPackageEncoder(websocketPackageEncoder);
			} else {
				// The exception propagates out of messageReceived, and Netty raises it as an
				// exception event that reports it and closes the channel.
				throw new IOException("unkown type:" + data[0]);
			}
			session.setPackageMaker(packageMaker);
		}
		packageMaker.dealData(ByteBuffer.wrap(data), data.length);
	}

	@Override
	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData, SocketSession exceptSession) {
		sessionManager.broadcastPackage(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData, exceptSession);
	}

	@Override
	public void broadcastPackageToLogged(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData, SocketSession exceptSession) {
		sessionManager.broadcastPackageToLogged(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData, exceptSession);
	}

	@Override
	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData, BroadcastFilter filter) {
		sessionManager.broadcastPackage(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData, filter);
	}

	@Override
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	public int getAppId() {
		return appId;
	}

	@Override
	public void setAppId(int appId) {
		this.appId = appId;
	}

	@Override
	public TCPServerHandler getHandler() {
		return handler;
	}

	@Override
	public void setHandler(TCPServerHandler handler) {
		this.handler = handler;
	}

	@Override
	public int getConnectionCount() {
		// Counts map entries, so a session whose channel is closing still counts until
		// channelClosed removes it.
		return sessionManager.getSocketSessionMap().size();
	}

	@Override
	public void setDefaultIsCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}

	@Override
	public void setDefaultIsEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	@Override
	public void setDefaultIsCRC(boolean isCRC) {
		this.isCRC = isCRC;
	}

	@Override
	public boolean getDefaultIsCompressed() {
		return isCompressed;
	}

	@Override
	public boolean getDefaultIsEncrypt() {
		return isEncrypt;
	}

	@Override
	public boolean getDefaultIsCRC() {
		return isCRC;
	}
}
