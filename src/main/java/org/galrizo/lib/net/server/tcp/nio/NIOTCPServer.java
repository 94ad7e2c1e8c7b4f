/*
 * Runs a single-threaded NIO TCP server: startService spawns a thread that opens the selector,
 * binds the port and loops over selected keys, passing each to accept, read or write handling.
 * Each accepted channel gets an NIOSocketSession, which is stored in the session manager and
 * announced to the handler. Reads land in one shared buffer, refresh the session's activity time
 * and go to a package maker chosen from the first byte of the connection's first read; writes
 * drain the session's send queue. Broadcasts delegate to the session manager, and the default
 * flags feed the short sendPackage form on sessions.
 */
package org.galrizo.lib.net.server.tcp.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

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

/**
 * TCP服务
 * 
 * NIO 实现服务端
 *
 */
public class NIOTCPServer implements TCPServer {
	private int port;
	/**
	 * Passed to the encoder for every package a session sends.
	 */
	private int appId = 101;
	/**
	 * Assigned on the service thread when run starts, so getSelector returns null until then.
	 */
	private Selector selector;
	private NIOSessionManager sessionManager = new NIOSessionManager(this);
	private PackageEncoder segPackageEncoder = new SegPackageEncoder();
	private PackageEncoder websocketPackageEncoder = new WebSocketEncoder();
	/**
	 * When false, dataReceived only updates the activity time and hands the bytes to nothing.
	 */
	private boolean usePackageMaker = true;

	private TCPServerHandler handler = new BaseTCPServerHandler();

	public NIOTCPServer(int port) {
		this.port = port;
	}

	private boolean serviceFlag = true;

	private class ServiceThread implements Runnable {
		@Override
		public void run() {
			ServerSocketChannel ssc = null;
			try {
				// Any setup failure, such as the port already being in use, prints the trace and
				// ends the thread without serving.
				selector = Selector.open();
				ssc = ServerSocketChannel.open();
				ssc.socket().bind(new InetSocketAddress(port));
				ssc.configureBlocking(false);
				ssc.register(selector, SelectionKey.OP_ACCEPT);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			System.out.println("tcp server ready![" + port + "]");
			while (serviceFlag) {
				try {
					// Blocks until a key is ready or sendData calls wakeup after changing interest
					// ops.
					selector.select();
				} catch (IOException e1) {
					e1.printStackTrace();
					continue;
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// The selector never clears its selected-key set itself, so each key is
					// removed before handling; otherwise it would be processed again on the next
					// pass.
					it.remove();
					try {
						// Only one readiness type is handled per key per pass, checked in the
						// order accept, read, write.
						if (key.isAcceptable()) {
							doAccept(key);
						} else if (key.isReadable()) {
							doRead(key);
						} else if (key.isWritable()) {
							doWrite(key);
						}
					} catch (Throwable e) {
						getHandler().exceptionCaught(e);
					}
				}
			}
		}
	}

	/**
	 * 启动服务
	 */
	@Override
	public void startService() {
		Thread serviceThread = new Thread(new ServiceThread());
		serviceThread.start();
	}

	/**
	 * 客户端连接
	 */
	private void doAccept(SelectionKey key) {
		ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

		try {
			SocketChannel sc = ssc.accept();
			sc.configureBlocking(false);
			// Registered for reads only; sendData adds write interest later, when output is
			// queued.
			sc.register(key.selector(), SelectionKey.OP_READ);

			NIOSocketSession session = new NIOSocketSession(this, sc);
			sessionManager.addSession(sc, session);

			getHandler().clientConnected(this, session);
		} catch (IOException e) {
			getHandler().exceptionCaught(e);
		}
	}

	/**
	 * Shared by all connections and reused for every read on the service thread. It is cleared
	 * before each read, so a package maker must consume or copy the bytes during dealData. One
	 * read takes at most 10240 bytes, and the rest arrives on later readable events.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(10 * 1024);
	private boolean isCompressed;
	private boolean isEncrypt;
	private boolean isCRC;

	/**
	 * 读取数据
	 */
	private void doRead(SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		readBuffer.clear();
		try {
			int len = sc.read(readBuffer);
			// -1 means the peer closed its side of the connection.
			if (len == -1) {
				closeClient(sc);
			} else {
				dataReceived(key, readBuffer, len);
			}
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
			closeClient(sc);
		}
	}

	private void dataReceived(SelectionKey key, ByteBuffer buff, int length) throws Exception {
		SocketChannel sc = (SocketChannel) key.channel();
		buff.flip();

		SocketSession session = sessionManager.getSession(sc);
		if (session == null) {
			return;
		}

		session.setLastActiveTime(System.currentTimeMillis());

		if (usePackageMaker) {// 使用自带的报文处理器解析数据
			PackageMaker packageMaker = session.getPackageMaker();
			if (packageMaker != null) {// 已经设置过packageMaker, 直接调用
				packageMaker.dealData(buff, length);
			} else {// 首次获取的数据, 根据标志选择不同的报文封装器
				// Reads the backing array directly; index 0 holds the first byte read because the
				// buffer was cleared before the read. For example, a first byte equal to
				// Constant.STX installs a SegPackageMaker and the SEG encoder on the session, and
				// every later read goes straight to that maker.
				byte first = buff.array()[0];
				if (first == Constant.STX) {// SEG报文格式
					PackageMaker pm = new SegPackageMaker(this, session);
					session.setPackageMaker(pm);
					session.setPackageEncoder(segPackageEncoder);
					pm.dealData(buff, length);
				} else if (first == 0x47) {
					PackageMaker pm = new WebSocketPackageMaker(this, session);
					session.setPackageMaker(pm);
					session.setPackageEncoder(websocketPackageEncoder);
					pm.dealData(buff, length);
				} else {
					// For an unrecognised first byte, the client is dropped and the exception
					// reaches the handler through the catch in doRead.
					closeClient(sc);
					throw new IOException("unkown type:" + first);
				}
			}
		}
	}

	/**
	 * 写数据
	 */
	private void doWrite(SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		NIOSocketSession session = (NIOSocketSession) sessionManager.getSession(sc);

		if (session != null) {
			session.setLastActiveTime(System.currentTimeMillis());
			try {
				synchronized (session.sendBuff) {
					// A single write may send only part of the head buffer. The remainder is put
					// back at index 0 so queued data keeps its order and is retried on the next
					// writable event.
					ByteBuffer buff = session.sendBuff.remove(0);
					sc.write(buff);
					if (buff.hasRemaining()) {
						session.sendBuff.add(0, buff);
					}

					if (session.sendBuff.size() == 0) {
						key.interestOps(SelectionKey.OP_READ);// 发送缓存是空的, 可以继续读取数据了
					}
				}
			} catch (Throwable e) {
				getHandler().exceptionCaught(e);
				closeClient(sc);
			}
		}
	}

	/**
	 * 关闭连接
	 */
	public void closeClient(SocketChannel sc) {
		// Does nothing if the channel has no registered session; otherwise teardown is delegated
		// entirely to the session manager's removeSession.
		SocketSession session = sessionManager.getSession(sc);
		if (session == null) {
			return;
		}
		sessionManager.removeSession(sc);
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

	/**
	 * 广播数据
	 * 
	 * @param data
	 * @param exceptSession
	 *            排除对话
	 */
	public void broadcastData(byte[] data, SocketSession exceptSession) {
		sessionManager.broadcastData(data, exceptSession);
	}

	public void broadcastDataToLogged(byte[] data, SocketSession exceptSession) {
		sessionManager.broadcastDataToLogged(data, exceptSession);
	}

	@Override
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public Selector getSelector() {
		return selector;
	}

	public boolean isUsePackageMaker() {
		return usePackageMaker;
	}

	/**
	 * 设置包装在成报文, 如果需要自己实现高性能的报文解析(例如servelet), 可以设置为false
	 */
	public void setUsePackageMaker(boolean usePackageMaker) {
		this.usePackageMaker = usePackageMaker;
	}

	@Override
	public int getAppId() {
		return appId;
	}

	@Override
	public void setAppId(int appId) {
		this.appId = appId;
	}

	/**
	 * 获取服务处理器
	 */
	@Override
	public TCPServerHandler getHandler() {
		return handler;
	}

	/**
	 * 设置服务处理器
	 */
	@Override
	public void setHandler(TCPServerHandler handler) {
		this.handler = handler;
	}

	@Override
	public int getConnectionCount() {
		// Counts the sessions currently held by the session manager.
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
