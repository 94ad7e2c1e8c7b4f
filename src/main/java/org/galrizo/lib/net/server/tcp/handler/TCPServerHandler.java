/*
 * Callbacks a server makes: one per decoded package, one on errors, and one each when a client's
 * session is added or removed.
 */
package org.galrizo.lib.net.server.tcp.handler;

import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;

/**
 * TCP服务处理器
 * 
 */
public interface TCPServerHandler {

	public void handlePackage(SegPackage pkg, TCPServer server, SocketSession session) throws Exception;

	public void exceptionCaught(Throwable e);

	public void clientConnected(TCPServer server, SocketSession session);

	public void clientDisconnected(TCPServer server, SocketSession session);
}
