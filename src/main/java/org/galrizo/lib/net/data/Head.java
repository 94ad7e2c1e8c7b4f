package org.galrizo.lib.net.data;

import org.galrizo.lib.util.Util;

/**
 * Seg协议的数据包包头,共16字节
 * 
 * <pre>
 * 1字节		1字节		2字节		4字节		4字节		4字节
 * STX		加密方式		消息号		机构号		序列号		整包长度
 * </pre>
 * 
 */
public class Head {

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	/**
	 * 是否被压缩
	 * 
	 * @return
	 */
	public boolean isCompressed() {
		byte ecflag = getEncrypt();
		if (((ecflag >>> 7) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 是否被加密
	 * 
	 * @return
	 */
	public boolean isEncryption() {
		byte ecflag = getEncrypt();
		if (((ecflag >>> 6) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 有无CRC校验码
	 * 
	 * @return
	 */
	public boolean isCRC() {
		byte ecflag = getEncrypt();
		if ((ecflag & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 起始标志
	 * 
	 * @return
	 */
	public byte getStx() {
		return data[0];
	}

	/**
	 * 加密方式
	 * 
	 * @return
	 */
	public byte getEncrypt() {
		return data[1];
	}

	/**
	 * 消息号
	 * 
	 * @return
	 */
	public short getMessageId() {
		return Util.getShort(data, 2);
	}

	/**
	 * 机构号
	 * 
	 * @return
	 */
	public int getAppId() {
		return Util.getInt(data, 4);
	}

	/**
	 * 序列号
	 * 
	 * @return
	 */
	public int getSequenceNo() {
		return Util.getInt(data, 8);
	}

	/**
	 * 整包长度
	 * 
	 * @return
	 */
	public int getLength() {
		return Util.getInt(data, 12);
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
