/*
 * Runs one UDP scenario against the OIO and the Netty server: refused and accepted logins, a key
 * hand-out, flagged packages in both directions, a heartbeat, a raw send to an arbitrary address
 * and logout. RecordingHandler queues what the base handler passes to handleOthers and
 * handleLogout, so the test can wait for each package and take the session that sent it to answer
 * through.
 */
package org.galrizo.lib.net.server.udp;

import static org.galrizo.lib.TestSupport.freeUdpPort;
import static org.galrizo.lib.TestSupport.login;
import static org.galrizo.lib.TestSupport.take;
import static org.galrizo.lib.TestSupport.udpLogin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.IntFunction;

import org.galrizo.lib.TestSupport.RecordingClientHandler;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.udp.UDPClientImpl;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.udp.handler.BaseUDPServerHandler;
import org.galrizo.lib.net.server.udp.netty.NettyUDPServer;
import org.galrizo.lib.net.server.udp.oio.OIOUDPServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** A UDPClientImpl against both UDP servers. */
@RunWith(Parameterized.class)
public class UDPServerTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> servers() {
		IntFunction<UDPServer> oio = OIOUDPServer::new;
		IntFunction<UDPServer> netty = NettyUDPServer::new;
		return Arrays.asList(new Object[][] { { "oio", oio }, { "netty", netty } });
	}

	private final IntFunction<UDPServer> factory;

	public UDPServerTest(String name, IntFunction<UDPServer> factory) {
		this.factory = factory;
	}

	/**
	 * handleOthers records each package and its session in matching order; handleLogout records
	 * only the package.
	 */
	private static class RecordingHandler extends BaseUDPServerHandler {
		final BlockingQueue<SegPackage> packages = new LinkedBlockingQueue<>();
		final BlockingQueue<SocketSession> sessions = new LinkedBlockingQueue<>();

		@Override
		protected void handleOthers(SegPackage pkg, UDPServer server, SocketSession session) {
			packages.add(pkg);
			sessions.add(session);
		}

		@Override
		protected void handleLogout(SegPackage pkg, UDPServer server, SocketSession session) {
			packages.add(pkg);
		}
	}

	@Test
	public void loginKeyHandOutHeartbeatPackagesAndSendToAnyAddress() throws Exception {
		int port = freeUdpPort();
		UDPServer server = factory.apply(port);
		RecordingHandler serverHandler = new RecordingHandler();
		server.setHandler(serverHandler);
		server.startService();

		UDPClientImpl client = new UDPClientImpl("127.0.0.1", port);
		RecordingClientHandler handler = new RecordingClientHandler();
		// udpLogin with a wrong password yields RESULT_FAIL_PASSWORD, and no DES key is kept
		// afterwards.
		assertEquals(Constant.RESULT_FAIL_PASSWORD, udpLogin(client, handler, "bad"));
		// The larger buffer is set before the 6000-byte uncompressed answer below, since a
		// datagram larger than the receive buffer would be cut short.
		client.setDataBuffSize(8192);
		assertNull(client.getDESKey());
		// With login.password set, the server checks against it, so the usual pwd fails; clearing
		// it in finally restores the default for the next login and for other tests.
		System.setProperty("login.password", "configured");
		try {
			client.login(login(client, "admin", "pwd", false));
			assertEquals(Constant.RESULT_FAIL_PASSWORD, (int) take(handler.acks));
		} finally {
			System.clearProperty("login.password");
		}
		client.login(login(client, "admin", "pwd", true));
		assertEquals(0, (int) take(handler.acks));
		assertNotNull(client.getDESKey());

		// All three flags set; the server must still recover the plain text with the key from this
		// login.
		client.sendPackage((short) 50, "udp".getBytes(), true, true, true);
		SegPackage pkg = take(serverHandler.packages);
		assertEquals(50, pkg.getHead().getMessageId());
		assertTrue(pkg.getHead().isCompressed() && pkg.getHead().isEncryption() && pkg.getHead().isCRC());
		assertEquals("udp", new String(pkg.getRealBody()));

		byte[] answer = new byte[6000];
		Arrays.fill(answer, (byte) 'a');
		// The session recorded with package 50 answers the client directly: 6000 bytes with
		// encryption and CRC but no compression.
		take(serverHandler.sessions).sendPackage(false, true, true, (short) 51, 3, answer);
		pkg = take(handler.packages);
		assertEquals(51, pkg.getHead().getMessageId());
		assertTrue(pkg.getHead().isEncryption());
		assertArrayEquals(answer, pkg.getRealBody());

		client.sendHearBeat();
		assertEquals(Constant.MESSAGE_ID_ACTIVETEST_ACK, take(handler.packages).getHead().getMessageId());

		// A listener on a free port; the 10-second timeout turns a lost datagram into a failure
		// instead of a hang.
		try (DatagramSocket listener = new DatagramSocket(0)) {
			listener.setSoTimeout(10000);
			// send takes raw bytes and any address, not only a logged-in client's.
			server.send("to anyone".getBytes(), new InetSocketAddress("127.0.0.1", listener.getLocalPort()));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			listener.receive(p);
			assertEquals("to anyone", new String(p.getData(), 0, p.getLength()));
		}

		// Logout reaches handleLogout, which records it with message id MESSAGE_ID_LOGOUT.
		client.logout();
		assertEquals(Constant.MESSAGE_ID_LOGOUT, take(serverHandler.packages).getHead().getMessageId());
	}
}
