package org.galrizo.lib.net.data;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

import org.galrizo.lib.net.Constant;
import org.galrizo.lib.util.Util;

/**
 * seg通信规范定义的包体结构<br/>
 * 
 * <pre>
 * +-----------------+
 * |  包头       |
 * +-----------------+
 * |  包体       |
 * +-----------------+
 * |  包尾       |
 * +-----------------+
 * 
 * 包头:16字节的长度,STX  为-2
 * 1字节          1字节          2字节          4字节          4字节       4字节
 * (起始标志)(加密方式)    (消息号)        (机构号)      (序列号)     (整包长度)
 * 
 * 包体:数据长度－包头(16字节)－包尾(有CRC时4字节)， 按包头标志解密、解压后得到 realBody
 * 
 * 包尾:有CRC时为最后4字节，为校验码
 * 
 * </pre>
 * 
 * <pre>
 * parse(data):
 * 	    获取head 消息,并检测STX为正常
 * 
 * 		获取整包长度是否已完全接受
 * 		
 * 		获取包体和CRC32结尾码
 * 		
 * 		 处理是否加密,如未加密,realBody和body的相同
 * 		
 * 		是否压缩,如压缩,则解压缩
 * 		
 * 		校验CRC
 * </pre>
 * 
 *
 */
public class SegPackage {

	/**
	 * datagram buffer' head
	 */
	private Head head;

	/**
	 * datagram buffer' body
	 * 
	 * <p>
	 * If the data is encrypted , then realBody is decrypted data , else the
	 * same
	 * </p>
	 * 
	 * <p>
	 * If the data is compressed , then realBody is decompressed data, else the
	 * same
	 * </p>
	 */
	private byte[] body;

	/**
	 * <pre>
	 * the real body data after decode.
	 * realBody = decompressData(decryptData(body))
	 * </pre>
	 * 
	 */
	private byte[] realBody;

	/**
	 * datagram buffer' end
	 */
	private byte[] end;

	public Head getHead() {
		return head;
	}

	public byte[] getBody() {
		return body;
	}

	public byte[] getEnd() {
		return end;
	}

	public void setEnd(byte[] end) {
		this.end = end;
	}

	public void setHead(Head head) {
		this.head = head;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getByteAll() {
		byte[] bsHead = head.getData();
		ByteBuffer buff = ByteBuffer.allocate(bsHead.length + body.length + end.length);
		buff.put(bsHead);
		buff.put(body);
		buff.put(end);
		return buff.array();
	}

	/**
	 * get byte[] without end
	 * 
	 * @return
	 */
	public byte[] getByteWithoutEnd() {
		byte[] bsHead = head.getData();
		ByteBuffer buff = ByteBuffer.allocate(bsHead.length + body.length);
		buff.put(bsHead);
		buff.put(body);
		return buff.array();
	}

	public byte[] getRealBody() {
		return realBody;
	}

	public void setRealBody(byte[] realBody) {
		this.realBody = realBody;
	}

	private static final int HEAD_SIZE = 16;

	public static SegPackage parse(byte[] data, SecretKey key) throws Exception {
		return parse(data, 0, data.length, key);
	}

	public static SegPackage parse(byte[] data, int offset, int len, SecretKey key) throws Exception {
		if (len < HEAD_SIZE) {
			throw new IOException("data length less than min size, data length:" + len);
		}

		SegPackage pkg = new SegPackage();

		byte[] headBytes = new byte[HEAD_SIZE];
		System.arraycopy(data, offset, headBytes, 0, HEAD_SIZE);
		Head head = new Head();
		head.setData(headBytes);
		pkg.setHead(head);

		if (head.getStx() != Constant.STX) {
			throw new IOException("stx error:" + head.getStx());
		}

		int readLength = head.getLength();
		if (readLength != len) {
			throw new IOException("data length error, need length:" + readLength + ", received length:" + len);
		}

		int bodyLength = len - HEAD_SIZE - (head.isCRC() ? 4 : 0);
		byte[] bodyBytes = new byte[bodyLength];
		System.arraycopy(data, offset + HEAD_SIZE, bodyBytes, 0, bodyLength);
		pkg.setBody(bodyBytes);

		if (head.isCRC()) {
			byte[] end = new byte[4];
			System.arraycopy(data, offset + HEAD_SIZE + bodyLength, end, 0, 4);
			pkg.setEnd(end);
		}

		byte[] realBody = bodyBytes;
		if (head.isEncryption()) {
			realBody = Util.decodeDESC(key, realBody);
		}

		if (head.isCompressed()) {
			realBody = Util.ZlibDecompress(realBody);
		}
		pkg.setRealBody(realBody);

		checkCRC32(pkg);

		return pkg;
	}

	public static void checkCRC32(SegPackage pkg) throws IOException {
		if (pkg.getHead().isCRC()) {
			int scrc32 = Util.getInt(pkg.getEnd());
			byte[] bsWithoutEnd = pkg.getByteWithoutEnd();
			int ccrc32 = (int) Util.CRC32C(bsWithoutEnd);
			if (scrc32 != ccrc32) {
				throw new IOException("crc32 error,segPackage is:" + Util.getBytesString(pkg.getByteAll()));
			}
		}
	}

}
