/*
 * Sends packages as datagrams to a fixed server address from an ephemeral local port. The
 * constructor starts the receive thread, so the client listens as soon as it is built. Each
 * datagram is parsed on its own as a complete SegPackage with the DES key and given to the
 * handler. logout sends a logout package, then ends the receive loop and closes the socket.
 */
package org.galrizo.lib.net.client.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.ClientImpl;
import org.galrizo.lib.net.client.manager.ClientManager;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.util.IOUtil;
import org.galrizo.lib.util.SegPackageUtil;

public class UDPClientImpl extends ClientImpl implements UDPClient {

	private boolean usePackageMaker = true;

	private DatagramSocket socket;

	/**
	 * Volatile so the receive thread sees a new size, which takes effect before its next receive.
	 */
	private volatile int dataBuffSize = 4096;

	private InetSocketAddress serverAddress;

	public UDPClientImpl(String serverIP, int serverPort) throws SocketException {
		// now minus lastCommunicateTime never reaches Long.MAX_VALUE, so no heartbeat is sent
		// unless this interval is changed.
		this.sendHearBeatInterval = Long.MAX_VALUE;
		serverAddress = new InetSocketAddress(serverIP, serverPort);
		socket = new DatagramSocket();
		/**
		 * udp receive data thread
		 */
		ReceiveDataThread receiveDataThread = new ReceiveDataThread();
		receiveDataThread.start();
	}

	public boolean isUsePackageMaker() {
		return usePackageMaker;
	}

	public void setUsePackageMaker(boolean usePackageMaker) {
		this.usePackageMaker = usePackageMaker;
	}

	@Override
	public void logout() {
		try {
			byte[] body = new byte[0];
			byte[] data = encoder.encode(false, false, false,
					getAppId(),
					Constant.MESSAGE_ID_LOGOUT, SegPackageUtil.getSerialNumber(),
					body, getDESKey());
			send(data);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		} finally {
			closeClient();
			ClientManager.removeClient(this);
		}
	}

	private void closeClient() {
		// Cleared before the socket is closed, so when the blocked receive throws, the loop
		// reports the error once and then stops.
		runFlag = false;
		IOUtil.closeSocket(socket);
	}

	@Override
	public void send(byte[] data) {
		try {
			DatagramPacket p = new DatagramPacket(data, 0, data.length,
					serverAddress);
			socket.send(p);
			// Unlike the TCP client, this time is also updated when a datagram arrives.
			lastCommunicateTime = System.currentTimeMillis();
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	private long lastCommunicateTime = System.currentTimeMillis();

	@Override
	public void timerTaskStart() {
		try {
			long now = System.currentTimeMillis();
			if (now - lastCommunicateTime >= sendHearBeatInterval) {
				sendHearBeat();
			}
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	/**
	 * receive data,then process data
	 *
	 */
	private class ReceiveDataThread extends Thread {
		@Override
		public void run() {
			byte[] data = new byte[dataBuffSize];
			DatagramPacket packet = new DatagramPacket(data, 0, data.length);
			while (runFlag) {
				try {
					// For example, after setDataBuffSize(8192) the next pass replaces the
					// 4096-byte array.
					if (data.length != dataBuffSize) {
						data = new byte[dataBuffSize];
						packet.setData(data);
					}
					// A datagram longer than the buffer is cut short, and parse then rejects it
					// because its header length does not match.
					socket.receive(packet);
					lastCommunicateTime = System.currentTimeMillis();
					SegPackage pkg = SegPackage.parse(packet.getData(),
							packet.getOffset(), packet.getLength(),
							getDESKey());
					getHandler().handlePackage(UDPClientImpl.this, pkg);
				} catch (Throwable e) {
					// Errors are reported for each datagram, and the loop keeps running.
					getHandler().exceptionCaught(e);
				}
			}
		}
	}

	private boolean runFlag = true;

	@Override
	public int getDataBuffSize() {
		return dataBuffSize;
	}

	@Override
	public void setDataBuffSize(int size) {
		this.dataBuffSize = size;
	}

}
