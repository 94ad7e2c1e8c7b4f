/*
 * Keeps one TCP connection to a fixed server, reads it on a daemon thread and passes the bytes to
 * a SegPackageMaker, which splits them into packages for the handler. A periodic timerTaskStart
 * call either reconnects, at most once per 10 s, and resends the last login body, or sends a
 * heartbeat once nothing has been written for sendHearBeatInterval. connect waits for the previous
 * reader thread to end before opening a new socket, because that thread closes the streams and the
 * socket as it finishes. send is synchronized, so packages from different threads are written one
 * at a time.
 */
package org.galrizo.lib.net.client.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.ClientImpl;
import org.galrizo.lib.net.client.manager.ClientManager;
import org.galrizo.lib.stream.PackageMaker;
import org.galrizo.lib.util.IOUtil;
import org.galrizo.lib.util.SegPackageUtil;

public class TCPClientImpl extends ClientImpl implements TCPClient {

	private ReceiveDataThread receiveDataThread;

	private boolean usePackageMaker = true;

	public boolean isUsePackageMaker() {
		return usePackageMaker;
	}

	/**
	 * if set to false, received data is no longer passed to the package
	 * maker and no packages are handled
	 * 
	 * @param usePackageMaker
	 */
	public void setUsePackageMaker(boolean usePackageMaker) {
		this.usePackageMaker = usePackageMaker;
	}

	/**
	 * Built with this client so that parsed packages can use its DES key and its handler.
	 */
	private PackageMaker packageMaker = new SegPackageMaker(this);
	private String serverIP;
	private int serverPort;
	private Socket socket;
	private DataInputStream is;
	private OutputStream os;

	public TCPClientImpl(String serverIP, int serverPort) {
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}

	@Override
	public void disconnect() {
		IOUtil.closeIS(is);
		IOUtil.closeOS(os);
		IOUtil.closeSocket(socket);
	}

	private long lastConnectTime;
	/**
	 * Measured from lastConnectTime, which is set at the start of every attempt, so failed
	 * attempts are throttled too: a failure at t=0 is retried by the timer no earlier than t=10s.
	 */
	private long MIN_RECONNECT_INTERVAL = 10 * 1000;// 10s
	/**
	 * Updated only by a successful send, so the heartbeat timing depends on outgoing traffic
	 * alone.
	 */
	private long lastCommunicateTime = System.currentTimeMillis();
	/**
	 * Null until login is first called; the timer resends it after each reconnect.
	 */
	private byte[] lastLoginBodyBytes;

	private boolean isConnected() {
		// Socket.isConnected stays true after close, so isClosed is checked as well.
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean connect() {
		if (isConnected()) {
			disconnect();
		}
		try {
			lastConnectTime = System.currentTimeMillis();
			// A reader thread that calls connect itself must not join itself, because it would
			// wait forever.
			if (receiveDataThread != null && receiveDataThread != Thread.currentThread()) {
				receiveDataThread.join();// the old reader closes the link as it ends, so wait for it first
			}
			doConnect();
			// If the old reader is still marked as running, the new socket is opened but no second
			// reader is started.
			if (!receiveDataThreadIsRunning) {
				receiveDataThreadIsRunning = true;
				receiveDataThread = new ReceiveDataThread();
				receiveDataThread.setDaemon(true);
				receiveDataThread.start();
			} else {
				System.err.println("receiveDataThread isRunning...");
			}
			try {
				// Handler failures are only printed, so a working link is still reported as
				// connected.
				getHandler().clientConnected();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return true;
		} catch (Throwable e) {
			// Catches interrupted joins and socket errors, closing any streams that were opened.
			getHandler().exceptionCaught(e);
			disconnect();
			return false;
		}
	}

	private void doConnect() throws IOException {
		socket = new Socket(serverIP, serverPort);
		is = new DataInputStream(socket.getInputStream());
		os = socket.getOutputStream();
	}

	@Override
	public void timerTaskStart() {
		try {
			long now = System.currentTimeMillis();
			if (!isConnected()) {
				if (now - lastConnectTime >= MIN_RECONNECT_INTERVAL) {
					if (connect()) {
						login(lastLoginBodyBytes);
					}
				}
			} else {
				if (now - lastCommunicateTime >= sendHearBeatInterval) {
					sendHearBeat();
				}
			}
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	@Override
	public synchronized void login(LoginBuff.Login login) {
		try {
			login(login.toByteArray());
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	private void login(byte[] loginBodyBytes) throws Exception {
		// Stored before encoding, so a later reconnect reuses this body even if this send fails.
		lastLoginBodyBytes = loginBodyBytes;
		byte[] data = encoder.encode(false, false, false,
				getAppId(), Constant.MESSAGE_ID_LOGIN,
				SegPackageUtil.getSerialNumber(), loginBodyBytes, getDESKey());
		send(data);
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
			// Skipped if encoding throws, but the finally block always closes the link.
			ClientManager.removeClient(this);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		} finally {
			disconnect();
		}
	}

	@Override
	public synchronized void send(byte[] data) {
		try {
			os.write(data);
			os.flush();
			lastCommunicateTime = System.currentTimeMillis();
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
			// Closing the link makes the reader's blocking read fail, so that thread ends and the
			// timer can reconnect.
			disconnect();
		}
	}

	private void dataReceived(byte[] data, int length) {
		if (usePackageMaker) {
			try {
				// The reader reuses this array, so only the first length bytes are valid and they
				// must be consumed before this returns.
				ByteBuffer buff = ByteBuffer.wrap(data, 0, length);
				packageMaker.dealData(buff, length);
			} catch (Throwable e) {
				getHandler().exceptionCaught(e);
				disconnect();
			}
		}
	}

	private boolean receiveDataThreadIsRunning = false;

	/**
	 * receive thread
	 * 
	 *
	 */
	private class ReceiveDataThread extends Thread {

		@Override
		public void run() {
			try {
				byte[] buff = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = is.read(buff)) > 0) {
					dataReceived(buff, len);
				}
			} catch (Throwable e) {
				getHandler().exceptionCaught(e);
			} finally {
				disconnect();
			}
			// Cleared only after the link is closed, so a connect waiting in join sees false and
			// starts a new reader.
			receiveDataThreadIsRunning = false;
			try {
				getHandler().clientDisConnected();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
