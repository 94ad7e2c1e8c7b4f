/*
 * Small UDP server on Netty 3 that listens on port 9527. Each datagram is read whole, printed as
 * text and answered to its sender with "server send " before the text. One AHandler instance is
 * put into every pipeline, so its field is shared across them.
 */
package org.galrizo.lib.test;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;

public class TestNServer {
	
	private static class AHandler extends SimpleChannelUpstreamHandler {
		private int sleeped = 0;
		
		public void messageReceived(ChannelHandlerContext ctx,
				MessageEvent e) throws Exception {
			// The message is a ChannelBuffer; all of its readable bytes are copied out before
			// being decoded with the platform charset.
			ChannelBuffer buff = (ChannelBuffer) e.getMessage();
			int len = buff.readableBytes();
			byte[] bs = new byte[len];
			buff.readBytes(bs);
			
			sleeped++;
			sleeped--;
			System.out.println("sleeped-b:"+sleeped);
			
			String info = new String(bs);
			System.out.println("read:"+info);

			ChannelBuffer send = ChannelBuffers.wrappedBuffer(("server send "+info).getBytes());
			// The datagram channel has no fixed peer, so the reply is addressed to the sender's
			// remote address.
			e.getChannel().write(send, e.getRemoteAddress());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx,
				ExceptionEvent e) throws Exception {
			// Prints the cause and closes the channel the error came from.
			e.getCause().printStackTrace();
			e.getChannel().close();
		}

		@Override
		public void channelConnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			System.out.println("channelConnected");
			super.channelConnected(ctx, e);
		}

		@Override
		public void channelDisconnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			System.out.println("channelDisconnected");
			super.channelDisconnected(ctx, e);
		}
	}

	public static void main(String[] args) {
		// Eight worker threads, taken from a cached thread pool.
		NioDatagramChannelFactory channelFactory = new NioDatagramChannelFactory(
				Executors.newCachedThreadPool(), 8);
		ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(
				channelFactory);
		
		// Asks for a receive buffer size of 10 on the datagram socket.
		bootstrap.setOption("receiveBufferSize",10);
		
		final AHandler handler = new AHandler();
		// The factory returns the same handler object each time instead of creating a new one.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				return Channels.pipeline( handler);
			}
		});
		int port = 9527;
		bootstrap.bind(new InetSocketAddress(port));
		System.out.println("netty server ready![" + port + "]");
		// main ends after bind. Receiving goes on in Netty's pool threads.
		return;

	}

}
