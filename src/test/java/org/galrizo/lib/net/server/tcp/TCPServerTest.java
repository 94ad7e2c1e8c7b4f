/*
 * Runs the same TCP scenarios against the NIO and the Netty server. A TCPClientImpl logs in, gets
 * a DES key and exchanges encrypted packages both ways; other tests cover refused logins, a
 * reconnect race, the broadcast calls, idle sessions being closed, and raw WebSocket peers on the
 * same port. Each test gets a fresh server on a free port from start(). RecordingServerHandler and
 * RecordingClientHandler put connections, logins, acks and packages into queues that the tests
 * drain with take(), which is how they follow the asynchronous traffic in order.
 */
package org.galrizo.lib.net.server.tcp;

import static org.galrizo.lib.TestSupport.freeTcpPort;
import static org.galrizo.lib.TestSupport.login;
import static org.galrizo.lib.TestSupport.take;
import static org.galrizo.lib.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

import org.galrizo.lib.TestSupport.RecordingClientHandler;
import org.galrizo.lib.TestSupport.RecordingServerHandler;
import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;
import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.galrizo.lib.net.server.tcp.netty.NettyTCPServer;
import org.galrizo.lib.net.server.tcp.nio.NIOTCPServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** A TCPClientImpl and raw WebSocket peers against both TCP servers. */
@RunWith(Parameterized.class)
public class TCPServerTest {

	/**
	 * Each row is a display name and a factory from port to server; the name only labels the run.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> servers() {
		IntFunction<TCPServer> nio = NIOTCPServer::new;
		IntFunction<TCPServer> netty = NettyTCPServer::new;
		return Arrays.asList(new Object[][] { { "nio", nio }, { "netty", netty } });
	}

	private final IntFunction<TCPServer> factory;
	private TCPServer server;
	private int port;
	/**
	 * JUnit makes a new instance for each test, so this recorder starts empty every time and
	 * events never carry over between tests.
	 */
	private RecordingServerHandler serverHandler = new RecordingServerHandler();

	public TCPServerTest(String name, IntFunction<TCPServer> factory) {
		this.factory = factory;
	}

	@Before
	public void start() throws Exception {
		// A new free port per test lets each test start its own server without clashing with the
		// previous one.
		port = freeTcpPort();
		server = factory.apply(port);
		server.setHandler(serverHandler);
		server.startService();
	}

	private TCPClientImpl connect(RecordingClientHandler handler) throws Exception {
		TCPClientImpl client = new TCPClientImpl("127.0.0.1", port);
		client.setHandler(handler);
		waitFor("the server to accept", 5000, client::connect);
		return client;
	}

	@Test
	public void loginHandsOutDesKeyAndEncryptedTrafficFlowsBothWays() throws Exception {
		RecordingClientHandler handler = new RecordingClientHandler();
		TCPClientImpl client = connect(handler);
		// The server-side session of this connection, used below to check login state and to send
		// packages back.
		SocketSession session = take(serverHandler.connected);
		client.login(login(client, "admin", "pwd", true));
		assertEquals(0, (int) take(handler.acks));
		assertNotNull(client.getDESKey());
		// At least 256 bytes of RSA modulus means a key of 2048 bits or more.
		assertTrue(client.getRSAModuleBytes().length >= 256);
		assertTrue(session.isLogin());
		assertEquals(1, server.getConnectionCount());

		// With all three flags set the server must see them in the head and still recover the
		// plain text.
		client.sendPackage((short) 10, "secret".getBytes(), true, true, true);
		SegPackage pkg = take(serverHandler.packages);
		Head head = pkg.getHead();
		assertTrue(head.isCompressed() && head.isEncryption() && head.isCRC());
		assertEquals("secret", new String(pkg.getRealBody()));

		// With encryption as the client default, the short sendPackage form encrypts but, as
		// asserted below, does not compress.
		client.setDefaultIsEncryption(true);
		client.sendPackage((short) 11, "default".getBytes());
		pkg = take(serverHandler.packages);
		assertTrue(pkg.getHead().isEncryption());
		assertFalse(pkg.getHead().isCompressed());
		assertEquals("default", new String(pkg.getRealBody()));

		// The session answers under message id 20 with sequence number 7; the client must decode
		// it with the same key.
		session.sendPackage(true, true, true, (short) 20, 7, "back".getBytes());
		pkg = take(handler.packages);
		assertEquals(20, pkg.getHead().getMessageId());
		assertEquals("back", new String(pkg.getRealBody()));

		// The server answers a heartbeat itself with ACTIVETEST_ACK, which lands in the client's
		// packages queue.
		client.sendHearBeat();
		assertEquals(Constant.MESSAGE_ID_ACTIVETEST_ACK, take(handler.packages).getHead().getMessageId());

		// Logout must end this same session, clear its login state and bring the connection count
		// back to zero.
		client.logout();
		assertSame(session, take(serverHandler.disconnected));
		assertFalse(session.isLogin());
		assertEquals(0, server.getConnectionCount());
	}

	@Test
	public void refusedLoginAnswersItsResultCodeAndHandsOutNoKey() throws Exception {
		RecordingClientHandler handler = new RecordingClientHandler();
		TCPClientImpl client = connect(handler);
		SocketSession session = take(serverHandler.connected);
		// A wrong password for the known user is refused with RESULT_FAIL_PASSWORD, and an unknown
		// user with RESULT_FAIL_USER_NAME.
		client.login(login(client, "admin", "wrong", true));
		assertEquals(Constant.RESULT_FAIL_PASSWORD, (int) take(handler.acks));
		client.login(login(client, "guest", "pwd", true));
		assertEquals(Constant.RESULT_FAIL_USER_NAME, (int) take(handler.acks));
		// With login.username set, the server expects that name instead, so the otherwise good
		// admin login is refused by user name; clearing it in finally lets later tests see the
		// default.
		System.setProperty("login.username", "configured");
		try {
			client.login(login(client, "admin", "pwd", true));
			assertEquals(Constant.RESULT_FAIL_USER_NAME, (int) take(handler.acks));
		} finally {
			System.clearProperty("login.username");
		}
		// None of the three refusals logs the session in or hands a DES key to either side.
		assertFalse(session.isLogin());
		assertNull(session.getDESKey());
		assertNull(client.getDESKey());
	}

	@Test
	public void connectingAgainWhileTheOldReaderIsStillEndingReadsFromTheNewLink() throws Exception {
		// Delaying exceptionCaught keeps the first link's reader thread alive while connect runs a
		// second time.
		RecordingClientHandler handler = new RecordingClientHandler() {
			@Override
			public void exceptionCaught(Throwable e) {
				try {
					Thread.sleep(500);// the old reader ends its link only after this
				} catch (InterruptedException ignored) {
				}
			}
		};
		TCPClientImpl client = connect(handler);
		take(serverHandler.connected);
		// Connecting again on an already connected client must succeed and open a second server
		// session.
		assertTrue(client.connect());
		take(serverHandler.connected);
		// The heartbeat ack must come back over the new link even though the old reader ends after
		// it.
		client.sendHearBeat();
		assertEquals(Constant.MESSAGE_ID_ACTIVETEST_ACK, take(handler.packages).getHead().getMessageId());
	}

	@Test
	public void broadcastsReachTheirSessionsAndSkipTheExceptedOne() throws Exception {
		RecordingClientHandler[] handlers = new RecordingClientHandler[3];
		SocketSession[] sessions = new SocketSession[3];
		// Sessions 0 and 1 log in; session 2 only sends a heartbeat, so the server knows it as
		// connected but not logged in. Taking each ack empties the queues before the broadcasts.
		for (int i = 0; i < 3; i++) {
			handlers[i] = new RecordingClientHandler();
			TCPClientImpl client = connect(handlers[i]);
			sessions[i] = take(serverHandler.connected);
			if (i < 2) {
				client.login(login(client, "admin", "pwd", false));
				take(handlers[i].acks);
			} else {
				client.sendHearBeat();
				take(handlers[i].packages);
			}
		}
		SessionManager manager = server.getSessionManager();
		// Each broadcast has its own message id so the received lists show who got what: 30 skips
		// session 0, 31 goes to logged-in sessions, 32 goes only where the predicate holds, 33
		// skips session 1, 34 goes to logged-in sessions but session 0.
		server.broadcastPackage(false, false, false, (short) 30, 1, new byte[0], sessions[0]);
		server.broadcastPackageToLogged(false, false, false, (short) 31, 1, new byte[0], null);
		server.broadcastPackage(false, false, false, (short) 32, 1, new byte[0], s -> s == sessions[2]);
		manager.broadcastData(new SegPackageEncoder().encode(false, false, false, 1, (short) 33, 1, new byte[0], null), sessions[1]);
		manager.broadcastDataToLogged(new SegPackageEncoder().encode(false, false, false, 1, (short) 34, 1, new byte[0], null), sessions[0]);
		// The cast picks the overload that takes a session to skip; null skips none, so 99 reaches
		// every client and marks the end of its stream.
		server.broadcastPackage(false, false, false, (short) 99, 1, new byte[0], (SocketSession) null);

		// Traced through the calls above: client 2, never logged in, misses 31 and 34 but gets 32,
		// which the predicate picks it for; client 0 misses 30 and 34 as the skipped session.
		assertEquals(Arrays.asList(31, 33, 99), received(handlers[0]));
		assertEquals(Arrays.asList(30, 31, 34, 99), received(handlers[1]));
		assertEquals(Arrays.asList(30, 32, 33, 99), received(handlers[2]));
	}

	/**
	 * Collects message ids up to and including the 99 marker; since each connection keeps send
	 * order, any package that should have been skipped would show up before it.
	 */
	private List<Integer> received(RecordingClientHandler handler) throws Exception {
		List<Integer> ids = new ArrayList<>();
		int id;
		do {
			id = take(handler.packages).getHead().getMessageId();
			ids.add(id);
		} while (id != 99);
		return ids;
	}

	@Test
	public void sessionIdlePastItsKeepAliveTimeIsClosed() throws Exception {
		RecordingClientHandler handler = new RecordingClientHandler();
		TCPClientImpl client = connect(handler);
		SocketSession session = take(serverHandler.connected);
		// The default keep-alive before anything changes it is 5 * 60 * 1000.
		assertEquals(5 * 60 * 1000, session.getMaxKeepAliveTime());
		client.sendHearBeat();
		take(handler.packages);
		// Lowering the limit after the heartbeat leaves the session idle past 200, so the server
		// closes it and both sides see the disconnect.
		session.setMaxKeepAliveTime(200);
		assertSame(session, take(serverHandler.disconnected));
		waitFor("the client to see the link drop", 5000, () -> handler.disconnects == 1);
	}

	@Test
	public void webSocketEchoesTextCarriesSegPackagesAndClosesOnCloseFrame() throws Exception {
		// The server takes a WebSocket upgrade on its TCP port; this peer does the handshake and
		// framing by hand.
		try (Socket socket = rawSocket()) {
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(handshake("13").getBytes("UTF-8"));
			String response = readHttpHead(in);
			assertTrue(response, response.startsWith("HTTP/1.1 101"));
			// This accept value is the one the WebSocket handshake rule gives for the fixed
			// Sec-WebSocket-Key: base64 of the SHA-1 of the key joined to the protocol's fixed
			// GUID.
			assertTrue(response, response.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));

			// A text frame is echoed back as an unmasked text frame.
			out.write(maskedFrame(0x1, "hi".getBytes("UTF-8")));
			assertEquals("hi", new String(readFrame(in, 0x1), "UTF-8"));

			// A binary frame carries a whole encoded SegPackage; the login ack returns in a binary
			// frame with the request's sequence number 5 and result 0.
			byte[] login = new SegPackageEncoder().encode(false, false, true, 1, Constant.MESSAGE_ID_LOGIN, 5,
					login(null, "admin", "pwd", false).toByteArray(), null);
			out.write(maskedFrame(0x2, login));
			SegPackage ack = SegPackage.parse(readFrame(in, 0x2), null);
			assertEquals(Constant.MESSAGE_ID_LOGIN_ACK, ack.getHead().getMessageId());
			assertEquals(5, ack.getHead().getSequenceNo());
			assertEquals(0, LoginAckBuff.LoginAck.parseFrom(ack.getRealBody()).getResult());

			byte[] big = new byte[300];
			Arrays.fill(big, (byte) 'x');
			// A compressed 300-byte body must reach the server handler expanded back to the same
			// bytes.
			out.write(maskedFrame(0x2, new SegPackageEncoder().encode(true, false, false, 1, (short) 40, 6, big, null)));
			assertArrayEquals(big, take(serverHandler.packages).getRealBody());

			// A close frame ends the session and the server closes the socket, so the next read
			// hits end of stream.
			out.write(maskedFrame(0x8, new byte[0]));
			take(serverHandler.disconnected);
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void webSocketHandshakeOfAnotherVersionIsRefused() throws Exception {
		try (Socket socket = rawSocket()) {
			// A handshake with version 8 gets no answer at all: the session ends and the very
			// first read sees end of stream.
			socket.getOutputStream().write(handshake("8").getBytes("UTF-8"));
			take(serverHandler.disconnected);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	private Socket rawSocket() throws Exception {
		// The server may not accept yet right after startService, so a refused connection is
		// retried every 50 ms; after 100 retries, about 5 seconds, the error is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static String handshake(String version) {
		return "GET /chat HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: " + version + "\r\n\r\n";
	}

	/**
	 * Reads one byte at a time until the blank line that ends an HTTP head, so no byte of a
	 * following frame is consumed; at end of stream it returns what was read so far.
	 */
	private static String readHttpHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				break;
			head.write(b);
		}
		return head.toString("UTF-8");
	}

	/**
	 * Builds one final frame: the first byte is the FIN bit plus the opcode, the second the mask
	 * bit plus the length, or 126 followed by a 16-bit length for payloads of 126 bytes or more.
	 * Client frames must be masked, so each payload byte is XORed with mask byte i % 4. Only the
	 * 16-bit length form is written, so payloads must stay under 65536 bytes.
	 */
	private static byte[] maskedFrame(int opCode, byte[] payload) {
		byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
		int extended = payload.length < 126 ? 0 : 2;
		ByteBuffer buff = ByteBuffer.allocate(2 + extended + 4 + payload.length);
		buff.put((byte) (0x80 | opCode));
		if (extended == 0) {
			buff.put((byte) (0x80 | payload.length));
		} else {
			buff.put((byte) (0x80 | 126));
			buff.putShort((short) payload.length);
		}
		buff.put(mask);
		for (int i = 0; i < payload.length; i++) {
			buff.put((byte) (payload[i] ^ mask[i % 4]));
		}
		return buff.array();
	}

	/**
	 * Expects a final frame of the given opcode without the mask bit, since server frames are sent
	 * unmasked; a length byte of 126 means a 16-bit length follows.
	 */
	private static byte[] readFrame(DataInputStream in, int opCode) throws Exception {
		int first = in.readUnsignedByte();
		assertEquals(0x80 | opCode, first);
		int len = in.readUnsignedByte();
		assertEquals("a server frame is not masked", 0, len & 0x80);
		if (len == 126) {
			len = in.readUnsignedShort();
		}
		byte[] payload = new byte[len];
		in.readFully(payload);
		return payload;
	}
}
