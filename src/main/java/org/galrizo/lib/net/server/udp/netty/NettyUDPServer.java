/*
 * Netty 3 UDP server: startService binds a datagram channel on the configured port, with a
 * pipeline holding one SimpleNettyUDPHandler that passes each datagram to the current
 * UDPServerHandler. Replies go through per-datagram sessions or through send, which writes on the
 * bound channel. The receive buffer size is read only in startService, so it must be set before
 * that call.
 */
package org.galrizo.lib.net.server.udp.netty;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.handler.BaseUDPServerHandler;
import org.galrizo.lib.net.server.udp.handler.UDPServerHandler;

public class NettyUDPServer implements UDPServer{
	
	private int appId = 104;
	
	private int receiveBufferSize = 4096;
	
	private UDPServerHandler handler = new BaseUDPServerHandler();
	
    private int port ;
	
	public NettyUDPServer(int port) {
		this.port = port;
	}

	@Override
	public void setReceiveBufferSize(int buffSize) {
		this.receiveBufferSize = buffSize;
	}

	@Override
	public int getAppId() {
		return this.appId;
	}

	@Override
	public void setAppId(int appId) {
		this.appId = appId;
	}

	@Override
	public void setHandler(UDPServerHandler handler) {
		this.handler = handler;
	}

	@Override
	public UDPServerHandler getHandler() {
		return this.handler;
	}
	
	/**
	 * A single handler instance bound to this server and reused by every pipeline the factory
	 * builds; it calls getHandler on each message, so setHandler affects later datagrams.
	 */
	private SimpleNettyUDPHandler nettyHandler = new SimpleNettyUDPHandler(this);

	private Channel serverChannel ;
	
	@Override
	public void send(byte[] data,int offset, int length, SocketAddress address) {
		
		ChannelBuffer buff = ChannelBuffers.wrappedBuffer(data,offset,length);
		
		// serverChannel is null until startService has run, so send must come after it.
		serverChannel.write(buff, address);
	}

	@Override
	public void send(byte[] data, SocketAddress address) {
		this.send(data, 0, data.length, address);
	}


	@Override
	public void startService() {
		NioDatagramChannelFactory channelFactory = new NioDatagramChannelFactory(Executors.newCachedThreadPool());
		
		//create udp socket server
		ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(channelFactory);

		bootstrap.setOption("receiveBufferSize", receiveBufferSize);
		
		bootstrap.setPipelineFactory(new ChannelPipelineFactory(){
			public ChannelPipeline getPipeline() throws Exception {
				   return Channels.pipeline(nettyHandler);
			}
		});
		
		// bind returns the bound channel or throws if the port cannot be bound.
		serverChannel = bootstrap.bind(new InetSocketAddress(port));
		
		System.out.println("netty udp server ready![" + port + "]");
	}


}
