package org.galrizo.lib.net.encoder;

import javax.crypto.SecretKey;

/**
 * 报文编码器
 * 
 */
public interface PackageEncoder {

	/**
	 * 把包体编码为一个完整的报文
	 * 
	 * @param key
	 *            加密时使用的DES密钥
	 */
	public byte[] encode(boolean isCompressed, boolean isEncrypt, boolean isCRC, int appId, short messageId, int serialNumber, byte[] body,
			SecretKey key) throws Exception;
}
