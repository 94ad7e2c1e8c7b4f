/*
 * Checks SegPackage.parse against SegPackageEncoder.encode. Every mix of the compression,
 * encryption and CRC flags must come back with the same head fields and body, and damaged input
 * must be refused with an IOException whose message names the failed check.
 */
package org.galrizo.lib.net.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.junit.Test;

public class SegPackageTest {

	private SegPackageEncoder encoder = new SegPackageEncoder();

	/**
	 * A fixed eight-byte DES key, so encoding and parsing within one test share the same secret.
	 */
	static SecretKey desKey() throws Exception {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
	}

	@Test
	public void parseReadsWhatEncodeWritesForEveryFlagMix() throws Exception {
		SecretKey key = desKey();
		byte[] body = "hello hello hello hello".getBytes("utf-8");
		// The three low bits of mix pick the flags, so the loop covers all eight combinations; for
		// example mix 5 is compressed with CRC but not encrypted.
		for (int mix = 0; mix < 8; mix++) {
			boolean compressed = (mix & 4) != 0, encrypted = (mix & 2) != 0, crc = (mix & 1) != 0;
			byte[] data = encoder.encode(compressed, encrypted, crc, 999, (short) 10010, 42 + mix, body, key);
			SegPackage pkg = SegPackage.parse(data, key);
			Head head = pkg.getHead();
			assertEquals(-2, head.getStx());
			assertEquals(compressed, head.isCompressed());
			assertEquals(encrypted, head.isEncryption());
			assertEquals(crc, head.isCRC());
			assertEquals(10010, head.getMessageId());
			assertEquals(999, head.getAppId());
			assertEquals(42 + mix, head.getSequenceNo());
			// The head's length field counts the whole encoded package, head included.
			assertEquals(data.length, head.getLength());
			assertArrayEquals("mix " + mix, body, pkg.getRealBody());
		}
	}

	@Test
	public void parseRefusesWrongStxLengthAndCrc() throws Exception {
		byte[] good = encoder.encode(false, false, true, 1, (short) 5, 1, "body".getBytes(), null);

		byte[] badStx = good.clone();
		badStx[0] = 0x12;
		assertRefused(badStx, "stx");

		// One trailing zero byte makes the array longer than the length written in its head.
		byte[] longer = new byte[good.length + 1];
		System.arraycopy(good, 0, longer, 0, good.length);
		assertRefused(longer, "length");

		byte[] badCrc = good.clone();
		// Flipping one bit of byte 17 keeps the array size, so the test expects the crc32 check,
		// not the length check, to catch it.
		badCrc[17] ^= 1;
		assertRefused(badCrc, "crc32");

		assertRefused(new byte[10], "min size");
	}

	/**
	 * Passes only when parse throws an IOException whose message contains the reason word, so each
	 * case shows which check refused it.
	 */
	private void assertRefused(byte[] data, String reason) throws Exception {
		try {
			SegPackage.parse(data, null);
			fail("accepted data with a wrong " + reason);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
}
