/*
 * Runs DemoHandler on an NIO server with real TCP clients. A person sent by one logged-in client
 * is relayed to every logged-in client, sender included; a logout is announced to those still
 * logged in; and a download request is answered with a long run of data packages closed by a final
 * marker. The third client in the first test only heartbeats, to show that the relay and the
 * announcement skip sessions that are not logged in.
 */
package org.galrizo.lib.test.server;

import static org.galrizo.lib.TestSupport.freeTcpPort;
import static org.galrizo.lib.TestSupport.login;
import static org.galrizo.lib.TestSupport.take;
import static org.galrizo.lib.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galrizo.lib.TestSupport.RecordingClientHandler;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.nio.NIOTCPServer;
import org.galrizo.lib.test.buff.DemoBuff;
import org.galrizo.lib.test.server.tcp.DemoHandler;
import org.junit.Test;

/** DemoHandler's answers: the download, the relay of 10123 as 10124 to the logged-in, a departure as 12321. */
public class DemoHandlerTest {

	@Test
	public void relaysPersonToLoggedInAndBroadcastsDeparture() throws Exception {
		int port = freeTcpPort();
		NIOTCPServer server = new NIOTCPServer(port);
		// The app id set on the server must appear in the head of every relayed package.
		server.setAppId(999);
		server.setHandler(new DemoHandler());
		server.startService();

		RecordingClientHandler[] handlers = new RecordingClientHandler[3];
		TCPClientImpl[] clients = new TCPClientImpl[3];
		for (int i = 0; i < 3; i++) {
			handlers[i] = new RecordingClientHandler();
			clients[i] = new TCPClientImpl("127.0.0.1", port);
			clients[i].setHandler(handlers[i]);
			waitFor("the server to accept", 5000, clients[i]::connect);
		}
		for (int i = 0; i < 2; i++) {
			clients[i].login(login(clients[i], "admin", "pwd", true));
			assertEquals(0, (int) take(handlers[i].acks));
		}
		// Client 2 stays logged out; the heartbeat ack confirms its link and empties its queue.
		clients[2].sendHearBeat();
		take(handlers[2].packages);

		byte[] person = DemoBuff.Person.newBuilder().setName("java").setId(123).build().toByteArray();
		clients[0].sendPackage((short) 10123, person, true, true, true);
		// Both logged-in clients, the sender included, get the relay as 10124 with the server's
		// app id and the unchanged body.
		for (int i = 0; i < 2; i++) {
			SegPackage relay = take(handlers[i].packages);
			assertEquals(10124, relay.getHead().getMessageId());
			assertEquals(999, relay.getHead().getAppId());
			assertArrayEquals(person, relay.getRealBody());
		}

		clients[1].logout();
		SegPackage departure = take(handlers[0].packages);
		assertEquals(12321, departure.getHead().getMessageId());
		assertEquals("logout", new String(departure.getRealBody()));
		// Within 300 ms client 2 must have received neither the relay nor the departure.
		assertNull("a session that is not logged in got a relay", handlers[2].packages.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void answersDownloadWith200000PackagesThenSendOver() throws Exception {
		int port = freeTcpPort();
		NIOTCPServer server = new NIOTCPServer(port);
		server.setHandler(new DemoHandler());
		server.startService();

		// A one-element array gives the anonymous handler a counter it can change.
		int[] count = new int[1];
		CountDownLatch over = new CountDownLatch(1);
		TCPClientImpl client = new TCPClientImpl("127.0.0.1", port);
		client.setHandler(new RecordingClientHandler() {
			@Override
			protected void handleOthers(Client c, SegPackage pkg) {
				if ("send data".equals(new String(pkg.getRealBody()))) {
					count[0]++;
				} else if ("send over".equals(new String(pkg.getRealBody()))) {
					over.countDown();
				}
			}
		});
		waitFor("the server to accept", 5000, client::connect);
		client.sendPackage((short) 123, "download".getBytes());
		// The download needs no login; the count is read only once the send over marker has
		// released the latch, waiting up to 60 seconds.
		assertTrue("no send over", over.await(60, TimeUnit.SECONDS));
		assertEquals(200 * 1000, count[0]);
	}
}
