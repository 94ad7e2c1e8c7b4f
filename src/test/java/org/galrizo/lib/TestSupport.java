/*
 * Test helpers. They pick free ports by briefly binding port 0, wait with time limits that fail
 * the test on timeout, and build login messages. The client and server handlers push what they
 * receive into blocking queues, so a test can take each item and assert on it. The UDP login
 * retries because the server may not be listening yet.
 */
package org.galrizo.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.client.udp.UDPClientImpl;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.net.server.tcp.handler.BaseTCPServerHandler;

/** Free ports, waits, logins and handlers that record what reaches them. */
public class TestSupport {

	public static int freeTcpPort() throws Exception {
		// Port 0 asks the OS for an unused port; the socket closes on return, so another process
		// could take the port before the test binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
		// Waits up to 10 seconds; a null from poll means a timeout and fails the assertion.
		T item = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived in 10 s", item);
		return item;
	}

	public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that is already true returns at
		// once; otherwise it is polled every 20 ms until millis have passed.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static LoginBuff.Login login(Client client, String user, String password, boolean rsa) throws Exception {
		LoginBuff.Login.Builder builder = LoginBuff.Login.newBuilder().setUsername(user).setPassword(password);
		if (rsa) {
			// initRSA is called before the key bytes are read; the modulus and exponent go into
			// the message as raw bytes.
			client.initRSA();
			builder.setRsaModule(ByteString.copyFrom(client.getRSAModuleBytes()));
			builder.setRsaKey(ByteString.copyFrom(client.getRSAPublicExponentBytes()));
		}
		return builder.build();
	}

	/** A UDP server may not be bound yet: logs in again until an answer comes, and returns its result. */
	public static int udpLogin(UDPClientImpl client, RecordingClientHandler handler, String password) throws Exception {
		client.setHandler(handler);
		Integer result = null;
		// Up to 50 tries of 100 ms each, about 5 seconds in all; any ack ends the loop, including
		// a late answer to an earlier try.
		for (int i = 0; i < 50 && result == null; i++) {
			client.login(login(client, "admin", password, false));
			result = handler.acks.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no login answer", result);
		return result;
	}

	/** Login acks go to acks (their result), every other package to packages. */
	public static class RecordingClientHandler extends BaseClientHandler {
		public final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
		public final BlockingQueue<SegPackage> packages = new LinkedBlockingQueue<>();
		/**
		 * volatile so a test thread waiting on the count sees updates.
		 */
		public volatile int disconnects;

		@Override
		protected void handleLoginAck(Client client, SegPackage pkg) throws Exception {
			// The parent runs first, so its own login-ack handling finishes before the result is
			// recorded.
			super.handleLoginAck(client, pkg);
			acks.add(LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody()).getResult());
		}

		@Override
		protected void handleOthers(Client client, SegPackage pkg) {
			packages.add(pkg);
		}

		@Override
		public void clientDisConnected() {
			disconnects++;
		}

		@Override
		public void exceptionCaught(Throwable e) {
		}
	}

	public static class RecordingServerHandler extends BaseTCPServerHandler {
		public final BlockingQueue<SegPackage> packages = new LinkedBlockingQueue<>();
		public final BlockingQueue<SegPackage> logins = new LinkedBlockingQueue<>();
		public final BlockingQueue<SocketSession> connected = new LinkedBlockingQueue<>();
		public final BlockingQueue<SocketSession> disconnected = new LinkedBlockingQueue<>();

		@Override
		protected void handleLogin(SegPackage pkg, TCPServer server, SocketSession session) throws Exception {
			// Base login handling, including sending the ack, runs before the package is queued,
			// so a test that takes from logins knows the ack was already handed to the session.
			super.handleLogin(pkg, server, session);
			logins.add(pkg);
		}

		@Override
		protected void handleOthers(SegPackage pkg, TCPServer server, SocketSession session) {
			// Replaces the base print; every package other than login, logout and the active test
			// lands here.
			packages.add(pkg);
		}

		@Override
		public void clientConnected(TCPServer server, SocketSession session) {
			connected.add(session);
		}

		@Override
		public void clientDisconnected(TCPServer server, SocketSession session) {
			disconnected.add(session);
		}

		@Override
		public void exceptionCaught(Throwable e) {
		}
	}
}
