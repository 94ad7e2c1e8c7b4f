/*
 * Checks that BaseStreamAnalysor rebuilds whole encoded packages from a byte stream fed in
 * arbitrary pieces, passing each to its callback. A bad stx or a declared length out of range must
 * make handleStream throw an IOException naming the check. The analysor keeps unfinished bytes
 * between calls, so one instance serves every feed in a test.
 */
package org.galrizo.lib.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.junit.Test;

public class BaseStreamAnalysorTest {

	private List<byte[]> received = new ArrayList<>();
	private BaseStreamAnalysor analysor = new BaseStreamAnalysor(bytes -> received.add(bytes));

	/**
	 * Wraps data from index from up to to, and passes the count of bytes to read along with it.
	 */
	private void feed(byte[] data, int from, int to) throws Exception {
		ByteBuffer buff = ByteBuffer.wrap(data, from, to - from);
		analysor.handleStream(buff, to - from);
	}

	@Test
	public void cutsAStreamIntoWholePackagesWhereverItIsSplit() throws Exception {
		SegPackageEncoder encoder = new SegPackageEncoder();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[][] pkgs = new byte[3][];
		for (int i = 0; i < 3; i++) {
			// Bodies of 0, 7 and 14 bytes, with CRC only on the middle package, give packages of
			// different sizes.
			pkgs[i] = encoder.encode(false, false, i == 1, 1, (short) i, i, new byte[i * 7], null);
			stream.write(pkgs[i]);
		}
		byte[] all = stream.toByteArray();

		// several packages in one read
		feed(all, 0, all.length);
		// and every split point, in head and in body
		for (int split = 1; split < all.length; split++) {
			// Each split feeds two pieces that together hold all three packages, so every round
			// adds three; one whole feed plus all.length - 1 splits makes 3 * all.length.
			feed(all, 0, split);
			feed(all, split, all.length);
		}
		assertEquals(3 * all.length, received.size());
		for (int i = 0; i < received.size(); i++) {
			assertArrayEquals(pkgs[i % 3], received.get(i));
		}
	}

	@Test
	public void refusesBadStxAndLengthOutOfRange() throws Exception {
		// Three bytes whose first is not the stx are refused at once.
		assertRefused(new byte[] { 0x47, 0x45, 0x54 }, "stx");

		// A declared length of 15 in bytes 12 to 15, fewer than the 16 bytes that hold it, is
		// refused.
		byte[] tooShort = new byte[16];
		tooShort[0] = (byte) 0xfe;
		tooShort[15] = 15;
		assertRefused(tooShort, "length");

		byte[] tooLong = new byte[16];
		tooLong[0] = (byte) 0xfe;
		// A declared length of 16777217, one past 2^24, is refused as too long.
		ByteBuffer.wrap(tooLong).putInt(12, 16777217);
		assertRefused(tooLong, "length");
	}

	private void assertRefused(byte[] data, String reason) throws Exception {
		try {
			feed(data, 0, data.length);
			fail("accepted a wrong " + reason);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
}
