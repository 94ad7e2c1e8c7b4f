/*
 * Starts TestNServer through main and checks that a datagram sent to port 9527 is answered with
 * its own text after "server send ".
 */
package org.galrizo.lib.test;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** TestNServer on 9527 answers each datagram "server send text". */
public class TestNServerTest {

	@Test
	public void answersEachDatagram() throws Exception {
		TestNServer.main(new String[0]);
		try (DatagramSocket socket = new DatagramSocket(0)) {
			socket.setSoTimeout(200);
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			// UDP gives no sign while the server is not yet bound, so the datagram is resent after
			// each 200 ms timeout, up to 26 tries, before the last timeout is rethrown.
			for (int i = 0;; i++) {
				socket.send(new DatagramPacket("hi".getBytes(), 2, new InetSocketAddress("127.0.0.1", 9527)));
				try {
					socket.receive(answer);
					break;
				} catch (SocketTimeoutException e) {
					if (i == 25)
						throw e;
				}
			}
			assertEquals("server send hi", new String(answer.getData(), 0, answer.getLength()));
		}
	}
}
