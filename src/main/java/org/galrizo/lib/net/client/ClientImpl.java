/*
 * Abstract base for a client: it keeps the default send options, the handler, an RSA key pair and
 * a DES key, and turns calls into framed packages with SegPackageEncoder before passing the bytes
 * to the abstract send. Every send path catches its own errors and reports them to the handler's
 * exceptionCaught instead of throwing. initRSA must run before the RSA getters are used and before
 * a login ack carrying a DES key is handled, because the handler decrypts that key with
 * getRSAPrivateKey and then calls initDES. Subclasses supply send and timerTaskStart.
 */
package org.galrizo.lib.net.client;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.exception.ClientException;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.client.handler.ClientHandler;
import org.galrizo.lib.net.encoder.SegPackageEncoder;
import org.galrizo.lib.util.SegPackageUtil;
import org.galrizo.lib.util.Util;

public abstract class ClientImpl implements Client {

	/*************************************** 默认选项 ****************************************************/

	protected int appId;

	/**
	 * All three defaults start false; only the sendPackage overloads without explicit flags read
	 * them.
	 */
	protected boolean defaultIsCompressed = false;
	protected boolean defaultIsEncryption = false;
	protected boolean defaultIsCRC = false;

	@Override
	public int getAppId() {
		return appId;
	}

	@Override
	public void setAppId(int appId) {
		this.appId = appId;
	}

	@Override
	public void setDefaultIsCompressed(boolean defaultIsCompressed) {
		this.defaultIsCompressed = defaultIsCompressed;
	}

	@Override
	public boolean isDefaultIsCompressed() {
		return defaultIsCompressed;
	}

	@Override
	public void setDefaultIsEncryption(boolean defaultIsEncryption) {
		this.defaultIsEncryption = defaultIsEncryption;
	}

	@Override
	public boolean isDefaultIsEncryption() {
		return defaultIsEncryption;
	}

	@Override
	public void setDefaultIsCRC(boolean defaultIsCRC) {
		this.defaultIsCRC = defaultIsCRC;
	}

	@Override
	public boolean isDefaultIsCRC() {
		return defaultIsCRC;
	}

	/*************************************** 包操作 ****************************************************/

	protected SegPackageEncoder encoder = new SegPackageEncoder();

	/**
	 * Login always goes out with compression, encryption and CRC off, whatever the defaults are,
	 * and with a new serial number from SegPackageUtil. A failure while encoding or sending
	 * reaches the handler, not the caller.
	 */
	@Override
	public void login(LoginBuff.Login login) {
		try {
			byte[] bodyData = login.toByteArray();
			byte[] data = encoder.encode(false, false, false, getAppId(),
					Constant.MESSAGE_ID_LOGIN, SegPackageUtil.getSerialNumber(), bodyData,
					getDESKey());
			send(data);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	/**
	 * The heartbeat is a zero-length body under MESSAGE_ID_ACTIVETEST, sent with the same fixed
	 * flags as login.
	 */
	@Override
	public void sendHearBeat() {
		try {
			byte[] body = new byte[0];
			byte[] data = encoder.encode(false, false, false, getAppId(),
					Constant.MESSAGE_ID_ACTIVETEST, SegPackageUtil.getSerialNumber(), body,
					getDESKey());
			send(data);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	/**
	 * Each shorter overload ends up in the six-argument sendPackage: a missing serial number is
	 * taken from SegPackageUtil and missing flags come from the defaults.
	 */
	@Override
	public void sendPackage(short messageId, byte[] bodyData) {
		sendPackage(messageId, SegPackageUtil.getSerialNumber(), bodyData, isDefaultIsCompressed(),
				isDefaultIsEncryption(), isDefaultIsCRC());
	}

	@Override
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData) {
		sendPackage(messageId, serialNumber, bodyData, isDefaultIsCompressed(),
				isDefaultIsEncryption(), isDefaultIsCRC());
	}

	@Override
	public void sendPackage(short messageId, byte[] bodyData, boolean isCompressed,
			boolean isEncryption, boolean isCRC) {
		sendPackage(messageId, SegPackageUtil.getSerialNumber(), bodyData, isCompressed, isEncryption, isCRC);
	}

	@Override
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData, boolean isCompressed,
			boolean isEncryption, boolean isCRC) {
		// Asking for encryption with no DES key yet reports a ClientException to the handler and
		// sends nothing; every other flag combination goes on to encode.
		if (isEncryption == true && getDESKey() == null) {
			ClientException e = new ClientException("no DES-Key");
			getHandler().exceptionCaught(e);
			return;
		}

		// Errors from encode and from send are both given to the handler, so callers of any
		// sendPackage overload never see an exception.
		try {
			byte[] data = encoder.encode(isCompressed, isEncryption, isCRC,
					appId, messageId, serialNumber, bodyData, DESKey);
			send(data);
		} catch (Throwable e) {
			getHandler().exceptionCaught(e);
		}
	}

	/*************************************** handler ****************************************************/

	protected ClientHandler handler = new BaseClientHandler();

	/**
	 * Replaces the default BaseClientHandler; the new handler receives every error from login,
	 * heartbeat and sendPackage.
	 */
	@Override
	public void setHandler(ClientHandler handler) {
		this.handler = handler;
	}

	@Override
	public ClientHandler getHandler() {
		return handler;
	}

	/*************************************** RSA ****************************************************/

	private RSAPublicKey RSAPublicKey;
	/**
	 * Both keys stay null until initRSA runs; the two byte getters check for that.
	 */
	private PrivateKey RSAPrivateKey;

	/**
	 * Each call makes a new 2048-bit pair and replaces the old one, so a key already sent to the
	 * server no longer matches the private key kept here.
	 */
	@Override
	public void initRSA() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(RSA_KEY_SIZE);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey = kp.getPrivate();
	}

	@Override
	public PrivateKey getRSAPrivateKey() {
		return RSAPrivateKey;
	}

	@Override
	public byte[] getRSAModuleBytes() throws ClientException {
		if (RSAPublicKey == null || RSAPrivateKey == null)
			throw new ClientException("please initRSA first!");
		// BigInteger.toByteArray uses two's complement and adds a 0x00 sign byte when the top bit
		// is set, so a 2048-bit modulus comes out as 257 bytes before Util.clearForeZero is
		// applied to it.
		return Util.clearForeZero(RSAPublicKey.getModulus().toByteArray());
	}

	@Override
	public byte[] getRSAPublicExponentBytes() throws ClientException {
		if (RSAPublicKey == null || RSAPrivateKey == null)
			throw new ClientException("please initRSA first!");
		// Same sign-byte handling as the modulus, applied to the public exponent.
		return Util.clearForeZero(RSAPublicKey.getPublicExponent()
				.toByteArray());
	}

	/*************************************** DES ****************************************************/

	protected SecretKey DESKey;

	@Override
	public SecretKey getDESKey() {
		return DESKey;
	}

	/**
	 * DESKeySpec uses the first 8 bytes of keyBytes and throws when fewer than 8 are given; any
	 * earlier DES key is replaced.
	 */
	@Override
	public void initDES(byte[] keyBytes) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
		DESKey = keyFactory.generateSecret(desKeySpec);
	}

	/*************************************** 心跳相关 ****************************************************/

	protected long sendHearBeatInterval = 1000 * 60;

	/**
	 * Defaults to 1000 * 60 = 60000 ms; this class only stores the value.
	 */
	public long getSendHearBeatInterval() {
		return sendHearBeatInterval;
	}

	public void setSendHearBeatInterval(long sendHearBeatInterval) {
		this.sendHearBeatInterval = sendHearBeatInterval;
	}

}
