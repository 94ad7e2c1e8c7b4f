/*
 * Netty upstream handler that ties channel events to the server. On connect it creates and
 * registers a session, then tells the server handler. Each message is copied out of its buffer
 * into a byte array and passed to dataReceived. On error the server handler is told and the
 * channel is closed. On close the session is removed and, if one was registered, the disconnect is
 * reported.
 */
package org.galrizo.lib.net.server.tcp.netty;

import org.galrizo.lib.net.server.tcp.SocketSession;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class SimpleNettyTCPHandler extends SimpleChannelUpstreamHandler {

	private NettyTCPServer server;

	public SimpleNettyTCPHandler(NettyTCPServer server) {
		this.server = server;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		SocketSession session = new NettySocketSession(server, e.getChannel());
		server.getSessionManager().addSession(e.getChannel(), session);
		server.getHandler().clientConnected(server, session);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The pipeline has no decoder, so every message arrives as a raw ChannelBuffer.
		ChannelBuffer buff = (ChannelBuffer) e.getMessage();
		byte[] data = new byte[buff.readableBytes()];
		buff.readBytes(data);
		server.dataReceived(e.getChannel(), data);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		server.getHandler().exceptionCaught(e.getCause());
		e.getChannel().close();
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		SocketSession session = server.getSessionManager().removeSession(e.getChannel());
		// The null check means a disconnect is reported at most once per channel.
		if (session != null) {
			server.getHandler().clientDisconnected(server, session);
		}
	}
}
