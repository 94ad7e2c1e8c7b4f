/*
 * Blocking UDP server: startService launches one thread that opens the socket, builds a bounded
 * thread pool, then loops receiving datagrams into fresh buffers and submits a Worker for each.
 * Port, pool sizes, queue size and receive buffer size are read when that thread runs, so setters
 * must be called before startService. The socket field is shared by the receive loop, every
 * session and send.
 */
package org.galrizo.lib.net.server.udp.oio;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.handler.BaseUDPServerHandler;
import org.galrizo.lib.net.server.udp.handler.UDPServerHandler;

public class OIOUDPServer implements UDPServer {
	private int receiveBufferSize = 4096;

	private int appId = 103;
	
	private UDPServerHandler handler = new BaseUDPServerHandler();
	
	private int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
	
	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getBlockQueueSize() {
		return blockQueueSize;
	}

	public void setBlockQueueSize(int blockQueueSize) {
		this.blockQueueSize = blockQueueSize;
	}

	/**
	 * Initialised after corePoolSize in field order, so both default to twice the processor count;
	 * with 4 processors, core, maximum and queue size are all 8. ThreadPoolExecutor rejects a
	 * maximum smaller than the core size.
	 */
	private int maximumPoolSize = corePoolSize;
	
	private int blockQueueSize = corePoolSize;
	
    private int port ;
	
	public OIOUDPServer(int port){
		this.port = port;
	}

	@Override
	public void setReceiveBufferSize(int buffSize) {
		receiveBufferSize = buffSize;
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
	public void setHandler(UDPServerHandler handler) {
		this.handler = handler;
	}

	@Override
	public UDPServerHandler getHandler() {
		return handler;
	}
	
	private DatagramSocket socket;

	@Override
	public void startService() {
		Thread thread = new Thread(new ServiceThread());
		thread.start();
	}
	
	
	private class ServiceThread implements Runnable{
		
		private boolean runFlag = true;
		
		@Override
		public void run() {
			
			try {
				// The socket is opened on the service thread, so send finds it null until then; a
				// bind failure prints the trace and ends the thread.
				socket = new DatagramSocket(port);
			} catch (SocketException e) {
				e.printStackTrace();
				return;
			}
			
			BlockingQueue<Runnable> queue = new SegArrayBlockingQueue<Runnable>(blockQueueSize);
			ExecutorService exe = new ThreadPoolExecutor(corePoolSize,maximumPoolSize, 
					60 * 1000, TimeUnit.MILLISECONDS, queue);
			
			
			System.out.println("udp Server ready![" + port + "]");
			
			while(runFlag){
				try {
 					// A new buffer per datagram, because the Worker keeps the packet and its array
 					// while this loop continues; a datagram longer than receiveBufferSize is
 					// truncated by receive.
 					byte[] data = new byte[receiveBufferSize];
					
					DatagramPacket p = new DatagramPacket(data,0,data.length);
					
					socket.receive(p);
					
					Worker worker = new Worker(p, socket, OIOUDPServer.this);
					
					exe.execute(worker);
				} catch (Throwable e) {
					getHandler().exceptionCaught(e);
				}
			}
		}
	}

	@Override
	public void send(byte[] data, int offset, int length,
			SocketAddress remoteAddress) {
		try {
			DatagramPacket p = new DatagramPacket(data,offset,length,remoteAddress);
			
			socket.send(p);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
		
	}

	@Override
	public void send(byte[] data, SocketAddress address) {
		send(data, 0,data.length,address);
	}


	
	
}
