/*
 * Exercises the client's background timer through ClientManager. A TCP client logged in to an NIO
 * server must send heartbeats while idle, and after the server drops its session it must reconnect
 * and log in again by itself. A second test registers two clients whose timer hook is replaced, to
 * show that one hook throwing does not stop the manager from running the next. Both tests wait
 * with timeouts, since the timer work happens on another thread than the test.
 */
package org.galrizo.lib.net.client;

import static org.galrizo.lib.TestSupport.freeTcpPort;
import static org.galrizo.lib.TestSupport.login;
import static org.galrizo.lib.TestSupport.take;
import static org.galrizo.lib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.galrizo.lib.TestSupport.RecordingClientHandler;
import org.galrizo.lib.TestSupport.RecordingServerHandler;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.manager.ClientManager;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.nio.NIOTCPServer;
import org.junit.Test;

/** A logged-in client sends heartbeats when idle, and reconnects and logs in again after the link drops. */
public class ClientManagerTest {

	@Test
	public void idleClientHeartbeatsAndReconnectsWithReLogin() throws Exception {
		int port = freeTcpPort();
		NIOTCPServer server = new NIOTCPServer(port);
		RecordingServerHandler serverHandler = new RecordingServerHandler();
		server.setHandler(serverHandler);
		server.startService();

		RecordingClientHandler handler = new RecordingClientHandler();
		TCPClientImpl client = new TCPClientImpl("127.0.0.1", port);
		client.setHandler(handler);
		waitFor("the server to accept", 5000, client::connect);
		SocketSession session = take(serverHandler.connected);
		// A short heartbeat interval lets an idle heartbeat show up well inside the 25 second poll
		// below.
		client.setSendHearBeatInterval(100);
		client.login(login(client, "admin", "pwd", true));
		assertEquals(0, (int) take(handler.acks));
		take(serverHandler.logins);
		// Kept to compare against the key handed out by the automatic login after the reconnect.
		SecretKey firstKey = client.getDESKey();

		SegPackage heartbeatAck = handler.packages.poll(25, TimeUnit.SECONDS);
		assertNotNull("no heartbeat while idle", heartbeatAck);
		assertEquals(Constant.MESSAGE_ID_ACTIVETEST_ACK, heartbeatAck.getHead().getMessageId());

		// Closing from the server side drops the link without the client asking, which must start
		// the client's own reconnect and re-login.
		session.close();
		assertNotNull("no reconnection", serverHandler.connected.poll(30, TimeUnit.SECONDS));
		assertNotNull("no login again", serverHandler.logins.poll(10, TimeUnit.SECONDS));
		assertEquals(0, (int) take(handler.acks));
		// The second login must hand out a different key object rather than keep the one from the
		// dropped link.
		assertNotSame(firstKey, client.getDESKey());
		client.logout();
	}

	@Test
	public void aFailingTimerTaskLeavesTheOthersRunning() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		// Neither client is connected by the test; only the overridden timerTaskStart matters, one
		// throwing on every call and the other opening the latch.
		Client failing = new TCPClientImpl("127.0.0.1", 9) {
			@Override
			public void timerTaskStart() {
				throw new IllegalStateException("timer task fails");
			}
		};
		Client counting = new TCPClientImpl("127.0.0.1", 9) {
			@Override
			public void timerTaskStart() {
				ran.countDown();
			}
		};
		// The failing client is registered first, so the latch can only open if the manager goes
		// on to the later client after the exception.
		ClientManager.addClient(failing);
		ClientManager.addClient(counting);
		try {
			assertTrue("the later client's timer task never ran", ran.await(25, TimeUnit.SECONDS));
		} finally {
			// Removal in finally keeps the throwing client from staying in the static manager for
			// later tests.
			ClientManager.removeClient(failing);
			ClientManager.removeClient(counting);
		}
	}
}
