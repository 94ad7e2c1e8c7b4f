/*
 * Builds one Seg frame from a body. The body is first compressed and then encrypted, each only if
 * its flag is set. A 16-byte big-endian head is written in front of it, and when CRC is asked for,
 * a 4-byte CRC32 of everything before it is appended. The flag byte records all three choices, so
 * the reader can undo them in reverse order.
 */
package org.galrizo.lib.net.encoder;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.Constant;
import org.galrizo.lib.util.Util;

/**
 * Seg报文编码器, 与SegPackage.parse对应:
 * 
 * <pre>
 * 包头16字节: STX, 加密方式(bit7压缩, bit6加密, bit0 CRC), 消息号, 机构号, 序列号, 整包长度
 * 包体: 先压缩, 再加密
 * 包尾: 有CRC时为包头和包体的CRC32, 4字节
 * </pre>
 * 
 */
public class SegPackageEncoder implements PackageEncoder {

	private static final int HEAD_SIZE = 16;

	@Override
	public byte[] encode(boolean isCompressed, boolean isEncrypt, boolean isCRC, int appId, short messageId, int serialNumber, byte[] body,
			SecretKey key) throws Exception {
		byte[] realBody = body;
		if (isCompressed) {
			realBody = Util.ZlibCompress(realBody);
		}
		if (isEncrypt) {
			realBody = Util.encodeDESC(key, realBody);
		}

		byte flag = 0;
		if (isCompressed) {
			flag |= 0x80;
		}
		if (isEncrypt) {
			flag |= 0x40;
		}
		if (isCRC) {
			flag |= 0x01;
		}

		// Total length counts head, processed body and trailer; e.g. a 10-byte body with CRC gives
		// 16 + 10 + 4 = 30, and that same value is written into the head.
		int length = HEAD_SIZE + realBody.length + (isCRC ? 4 : 0);
		ByteBuffer buff = ByteBuffer.allocate(length);
		buff.put(Constant.STX);
		buff.put(flag);
		buff.putShort(messageId);
		buff.putInt(appId);
		buff.putInt(serialNumber);
		buff.putInt(length);
		buff.put(realBody);
		if (isCRC) {
			// The checksum covers the head and body, that is the first length - 4 bytes already in
			// the buffer.
			byte[] withoutEnd = new byte[length - 4];
			System.arraycopy(buff.array(), 0, withoutEnd, 0, withoutEnd.length);
			buff.putInt((int) Util.CRC32C(withoutEnd));
		}
		return buff.array();
	}
}
