/*
 * Wraps a whole Seg frame in a single unmasked WebSocket frame. The Seg encoder builds the
 * package, and the frame method puts the FIN/opcode byte in front of it, followed by a length
 * field sized to the payload.
 */
package org.galrizo.lib.net.encoder;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * WebSocket帧编码器(服务端发出, 不加掩码)
 * 
 * Seg报文放在一个二进制帧中发送
 */
public class WebSocketEncoder implements PackageEncoder {

	private SegPackageEncoder segPackageEncoder = new SegPackageEncoder();

	@Override
	public byte[] encode(boolean isCompressed, boolean isEncrypt, boolean isCRC, int appId, short messageId, int serialNumber, byte[] body,
			SecretKey key) throws Exception {
		byte[] data = segPackageEncoder.encode(isCompressed, isEncrypt, isCRC, appId, messageId, serialNumber, body, key);
		return encode(data, (byte) 0x2);
	}

	/**
	 * 生成一个完整的帧
	 * 
	 * @param opCode
	 *            1文本, 2二进制
	 */
	public byte[] encode(byte[] payload, byte opCode) {
		int len = payload.length;
		// Payloads under 126 bytes fit in the 7-bit length; up to 65535 bytes use marker 126 plus
		// 2 bytes, and larger ones use 127 plus 8 bytes. For example, a 300-byte payload gets a
		// 4-byte header.
		int extendedSize = len < 126 ? 0 : (len <= 0xFFFF ? 2 : 8);
		ByteBuffer buff = ByteBuffer.allocate(2 + extendedSize + len);
		buff.put((byte) (0x80 | (opCode & 0x0F)));// FIN
		if (extendedSize == 0) {
			buff.put((byte) len);
		} else if (extendedSize == 2) {
			buff.put((byte) 126);
			buff.putShort((short) len);
		} else {
			buff.put((byte) 127);
			buff.putLong(len);
		}
		buff.put(payload);
		return buff.array();
	}
}
