/*
 * Session manager for a plain NIO server. Removing a session also closes its SocketChannel and
 * reports any close failure to the handler. A disconnect is announced only when a session was
 * actually registered.
 */
package org.galrizo.lib.net.server.tcp.nio;

import java.nio.channels.SocketChannel;

import org.galrizo.lib.net.server.tcp.SessionManager;
import org.galrizo.lib.net.server.tcp.SocketSession;

/**
 * NIO的对话管理: 移除对话时关闭通道, 并通知处理器
 * 
 */
public class NIOSessionManager extends SessionManager {

	private NIOTCPServer server;

	public NIOSessionManager(NIOTCPServer server) {
		this.server = server;
	}

	@Override
	public SocketSession removeSession(Object connection) {
		SocketSession session = super.removeSession(connection);
		try {
			((SocketChannel) connection).close();
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}
		if (session != null) {
			server.getHandler().clientDisconnected(server, session);
		}
		return session;
	}
}
