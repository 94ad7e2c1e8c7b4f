/*
 * Runs the demo UDPHandler for each UDP server kind, each kind with its own handler class, and
 * checks its fixed answers after a successful login: 8 gets 123 carrying the sender's address, 9
 * gets 321, and a person sent as 10123 comes back unchanged as 10124.
 */
package org.galrizo.lib.test.server;

import static org.galrizo.lib.TestSupport.freeUdpPort;
import static org.galrizo.lib.TestSupport.take;
import static org.galrizo.lib.TestSupport.udpLogin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.galrizo.lib.TestSupport.RecordingClientHandler;
import org.galrizo.lib.net.client.udp.UDPClientImpl;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.netty.NettyUDPServer;
import org.galrizo.lib.net.server.udp.oio.OIOUDPServer;
import org.galrizo.lib.test.buff.DemoBuff;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Each UDPHandler answers 8 with 123, 9 with 321 and echoes 10123 as 10124. */
@RunWith(Parameterized.class)
public class UDPHandlerTest {

	/**
	 * Each run carries only a kind name; the test picks the matching server and handler class from
	 * it.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> servers() {
		return Arrays.asList(new Object[][] { { "oio" }, { "netty" } });
	}

	private final String kind;

	public UDPHandlerTest(String kind) {
		this.kind = kind;
	}

	@Test
	public void answersCountEndAndPerson() throws Exception {
		int port = freeUdpPort();
		UDPServer server;
		// The OIO and Netty servers take different UDPHandler classes with the same simple name,
		// hence the full names.
		if (kind.equals("oio")) {
			server = new OIOUDPServer(port);
			server.setHandler(new org.galrizo.lib.test.server.udp.UDPHandler());
		} else {
			server = new NettyUDPServer(port);
			server.setHandler(new org.galrizo.lib.test.server.netty.udp.UDPHandler());
		}
		server.startService();

		UDPClientImpl client = new UDPClientImpl("127.0.0.1", port);
		RecordingClientHandler handler = new RecordingClientHandler();
		// udpLogin returns the login result code; 0 means accepted.
		assertEquals(0, udpLogin(client, handler, "pwd"));

		for (int i = 0; i < 3; i++) {
			client.sendPackage((short) 8, new byte[0]);
			SegPackage answer = take(handler.packages);
			assertEquals(123, answer.getHead().getMessageId());
			assertTrue(new String(answer.getRealBody()).startsWith("/127.0.0.1:"));
		}
		client.sendPackage((short) 9, new byte[0]);
		assertEquals(321, take(handler.packages).getHead().getMessageId());

		byte[] person = DemoBuff.Person.newBuilder().setName("java[UDP]").setId(123).build().toByteArray();
		client.sendPackage((short) 10123, person);
		SegPackage echo = take(handler.packages);
		assertEquals(10124, echo.getHead().getMessageId());
		assertArrayEquals(person, echo.getRealBody());
		client.logout();
	}
}
