/*
 * Netty upstream handler that turns each received datagram into a byte array plus a new
 * NettySocketSession bound to the sender, then hands both to the server's current
 * UDPServerHandler; channel errors go to that handler too.
 */
package org.galrizo.lib.net.server.udp.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.galrizo.lib.net.server.udp.SocketSession;

public class SimpleNettyUDPHandler extends SimpleChannelUpstreamHandler {
	
	private NettyUDPServer server;
	
	public SimpleNettyUDPHandler(NettyUDPServer server) {
		this.server = server;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		ChannelBuffer buff = (ChannelBuffer) e.getMessage();
		// Copies all readable bytes into a fresh array, so the handler receives offset 0 and the
		// full length, independent of the Netty buffer.
		int len = buff.readableBytes();
		byte[] data = new byte[len];
		buff.readBytes(data);
		
		// A new session per datagram carries no state between messages; the DES key is reattached
		// from the handler's map each time.
		SocketSession session = new NettySocketSession(server, e.getChannel(),e.getRemoteAddress());
		
		server.getHandler().handlePackage(data, 0, len, server, session);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		server.getHandler().exceptionCaught(e.getCause());
    }

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelConnected(ctx, e);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);
	}
}
