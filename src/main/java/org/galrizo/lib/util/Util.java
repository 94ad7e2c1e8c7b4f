/*
 * Static helpers for the package code: big-endian reads from byte arrays, hex dumps, RSA and DES
 * ciphers with PKCS padding in ECB mode, zlib compression, CRC32 and BCD digit packing. Each
 * cipher call builds a fresh Cipher, so the methods share no state.
 */
package org.galrizo.lib.util;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * 字节、加解密、压缩、校验等工具方法
 * 
 */
public class Util {

	/**
	 * Fixed transformations; the other side must use the same mode and padding, or decryption
	 * fails.
	 */
	private static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final String DES_ALGORITHM = "DES/ECB/PKCS5Padding";

	/*************************************** 字节 ****************************************************/

	/**
	 * 大端读取short
	 */
	public static short getShort(byte[] b, int offset) {
		// The & 0xff stops sign extension; e.g. bytes FF 01 give 0xFF01, which as a short is -255.
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	/**
	 * 大端读取int
	 */
	public static int getInt(byte[] b, int offset) {
		// Relies on the array's own bounds check, so it needs offset + 4 <= b.length.
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static int getInt(byte[] b) {
		return getInt(b, 0);
	}

	/**
	 * 大端读取long
	 */
	public static long getLong(byte[] b, int offset) {
		// The low half is masked to unsigned so its sign bit does not fill the high half; e.g. a
		// high int of 1 and a low int of -1 give 0x1FFFFFFFF.
		return ((long) getInt(b, offset) << 32) | (getInt(b, offset + 4) & 0xffffffffL);
	}

	/**
	 * 字节数组的十六进制表示,如: FE 00 01
	 */
	public static String getBytesString(byte[] b) {
		return getBytesString(b, 0, b.length);
	}

	public static String getBytesString(byte[] b, int offset, int length) {
		// A length of 0 returns an empty string.
		StringBuilder builder = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			if (i > offset) {
				builder.append(' ');
			}
			builder.append(String.format("%02X", b[i] & 0xff));
		}
		return builder.toString();
	}

	/**
	 * 去掉BigInteger字节表示中的符号位前导0
	 */
	public static byte[] clearForeZero(byte[] b) {
		// Drops only one leading zero, and only when more bytes follow; e.g. 00 80 becomes 80,
		// while a lone 00 is kept.
		if (b.length > 1 && b[0] == 0) {
			byte[] result = new byte[b.length - 1];
			System.arraycopy(b, 1, result, 0, result.length);
			return result;
		}
		return b;
	}

	/*************************************** RSA ****************************************************/

	public static byte[] encodeRSA(PublicKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 padding limits the input to the key size in bytes minus 11, e.g. 117 bytes for a
		// 1024-bit key, so an 8-byte DES key fits easily.
		return cipher.doFinal(data);
	}

	public static byte[] decodeRSA(PrivateKey key, byte[] data, int offset, int length) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data, offset, length);
	}

	/*************************************** DES ****************************************************/

	public static byte[] encodeDESC(SecretKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding always adds 1 to 8 bytes, so the output length is the input length rounded
		// up to the next multiple of 8; e.g. 10 bytes encrypt to 16, and 16 bytes to 24.
		return cipher.doFinal(data);
	}

	public static byte[] decodeDESC(SecretKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/*************************************** zlib ****************************************************/

	public static byte[] ZlibCompress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// The initial size is only a capacity hint; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		byte[] buff = new byte[1024];
		// Because finish() was called first, deflate keeps emitting until the whole stream,
		// trailer included, is written; each round moves at most 1024 bytes.
		while (!deflater.finished()) {
			out.write(buff, 0, deflater.deflate(buff));
		}
		// end() frees the native zlib memory right away instead of waiting for garbage collection.
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] ZlibDecompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buff = new byte[1024];
		try {
			while (!inflater.finished()) {
				int len = inflater.inflate(buff);
				// A zero-length inflate that still needs input or a dictionary means the data
				// ended early or needs a preset dictionary; without this check the loop would spin
				// forever.
				if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("incomplete zlib data");
				}
				out.write(buff, 0, len);
			}
		} finally {
			// The finally block frees native memory even when the data is bad.
			inflater.end();
		}
		return out.toByteArray();
	}

	/*************************************** CRC ****************************************************/

	public static long CRC32C(byte[] data) {
		// Uses java.util.zip.CRC32; the result lies between 0 and 0xFFFFFFFF in a long, so a cast
		// to int keeps every bit.
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/*************************************** BCD ****************************************************/

	/**
	 * 数字串压缩为BCD码,如"20121130123456"为7字节 20 12 11 30 12 34 56; 奇数位时前补0
	 */
	public static byte[] str2bcd(String str) {
		// An odd-length string gets a leading 0; e.g. "123" becomes "0123" and packs to 01 23.
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		byte[] bcd = new byte[str.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			// The input is expected to hold only decimal digits; Character.digit returns -1 for
			// any other character.
			int high = Character.digit(str.charAt(2 * i), 10);
			int low = Character.digit(str.charAt(2 * i + 1), 10);
			bcd[i] = (byte) ((high << 4) | low);
		}
		return bcd;
	}

	public static String bcd2str(byte[] bcd) {
		StringBuilder builder = new StringBuilder(bcd.length * 2);
		for (byte b : bcd) {
			// The & 0x0f after the shift removes the sign extension of negative bytes; e.g. byte
			// 0x95 gives "95".
			builder.append((b >>> 4) & 0x0f).append(b & 0x0f);
		}
		return builder.toString();
	}
}
