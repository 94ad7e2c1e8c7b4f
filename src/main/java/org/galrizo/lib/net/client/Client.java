package org.galrizo.lib.net.client;

import java.security.PrivateKey;

import javax.crypto.SecretKey;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.client.exception.ClientException;
import org.galrizo.lib.net.client.handler.ClientHandler;

/**
 * 客户端接口
 * 
 * 
 */
public interface Client {

	public final static int RSA_KEY_SIZE = 2048;

	public final static int RSA_DATA_LENGTH = RSA_KEY_SIZE / 8;

	/**
	 * 返回appId,不能用于登陆前
	 * 
	 * @return int
	 */
	public int getAppId();

	/**
	 * 设置appId
	 * 
	 * @param appId
	 */
	public void setAppId(int appId);

	/**
	 * 设置 发包时 默认启用压缩
	 * 
	 * @param defaultIsCompressed
	 */
	public void setDefaultIsCompressed(boolean defaultIsCompressed);

	/**
	 * 是否默认启用压缩
	 * 
	 * @return boolean
	 */
	public boolean isDefaultIsCompressed();

	/**
	 * 设置 发包时 默认启用加密传输
	 * 
	 * @param defaultIsEncryption
	 */
	public void setDefaultIsEncryption(boolean defaultIsEncryption);

	/**
	 * 是否默认启用加密传输
	 * 
	 * @return boolean
	 */
	public boolean isDefaultIsEncryption();

	/**
	 * 设置 发包时 默认启用CRC校验
	 * 
	 * @param defaultIsCRC
	 */
	public void setDefaultIsCRC(boolean defaultIsCRC);

	/**
	 * 是否默认启用CRC校验
	 * 
	 * @return boolean
	 */
	public boolean isDefaultIsCRC();

	/**
	 * type 1:登陆。client发到server的登陆包
	 * 
	 * @param login
	 */
	public void login(LoginBuff.Login login);

	/**
	 * type 2:登出。
	 */
	public void logout();

	public void sendHearBeat();

	/**
	 * 直接发送数据
	 * 
	 * @param data
	 */
	public void send(byte[] data);

	/**
	 * 以默认设置发送数据
	 * 
	 * @param messageId
	 * @param bodyData
	 */
	public void sendPackage(short messageId, byte[] bodyData);

	/**
	 * 以默认设置发送数据
	 * 
	 * @param messageId
	 * @param serialNumber
	 * @param bodyData
	 */
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData);

	/**
	 * 发送数据
	 * 
	 * @param messageId
	 * @param bodyData
	 * @param isCompressed
	 * @param isEncryption
	 * @param isCRC
	 */
	public void sendPackage(short messageId, byte[] bodyData,
			boolean isCompressed, boolean isEncryption, boolean isCRC);

	/**
	 * 发送数据
	 * 
	 * @param messageId
	 * @param serialNumber
	 * @param bodyData
	 * @param isCompressed
	 * @param isEncryption
	 * @param isCRC
	 */
	public void sendPackage(short messageId, int serialNumber, byte[] bodyData,
			boolean isCompressed, boolean isEncryption, boolean isCRC);

	/**
	 * 设置处理器
	 * 
	 * @param handler
	 */
	public void setHandler(ClientHandler handler);

	/**
	 * 获取处理器
	 * 
	 * @return handler
	 */
	public ClientHandler getHandler();

	/**
	 * 初始化RSA
	 * 
	 */
	public void initRSA() throws Exception;

	/**
	 * 获取RSA私钥
	 * 
	 * @return PrivateKey
	 */
	public PrivateKey getRSAPrivateKey();

	/**
	 * 获取RSA公钥 Modulus 普数
	 * 
	 * @return byte[]
	 */
	public byte[] getRSAModuleBytes() throws ClientException;

	/**
	 * 获取RSA公钥 PublicExponent 指数
	 * 
	 * @return byte[]
	 */
	public byte[] getRSAPublicExponentBytes() throws ClientException;

	public SecretKey getDESKey();

	public void initDES(byte[] keyBytes) throws Exception;

	public void timerTaskStart();

	public long getSendHearBeatInterval();

	public void setSendHearBeatInterval(long sendHearBeatInterval);

}
