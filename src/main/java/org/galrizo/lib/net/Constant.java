package org.galrizo.lib.net;

/**
 * 通信静态变量
 * 
 * 
 */
public class Constant {
	/** 帧起始符 */
	public static final byte STX = (byte) 0xFE;

	/** 登陆 消息Id */
	public static final short MESSAGE_ID_LOGIN = 0x0001;
	/** 登陆应答 消息Id */
	public static final short MESSAGE_ID_LOGIN_ACK = (short) 0x8001;
	/** 登出 消息Id */
	public static final short MESSAGE_ID_LOGOUT = 0x0002;
	/** 登出应答 消息Id */
	public static final short MESSAGE_ID_LOGOUT_ACK = (short) 0x8002;
	/** 心跳 消息Id */
	public static final short MESSAGE_ID_ACTIVETEST = 0x0003;
	/** 心跳应答 消息Id */
	public static final short MESSAGE_ID_ACTIVETEST_ACK = (short) 0x8003;

	/** 成功 包返回值 */
	public static final short RESULT_SUCCESS = 0;
	/** 包格式不对导致失败 */
	public static final short RESULT_FAIL_FORMAT = 1;
	/** 登陆错误,用户名或者密码不对导致失败 */
	public static final short RESULT_FAIL_USER_NAME = 2;
	/** 登陆错误,密码不对导致失败 */
	public static final short RESULT_FAIL_PASSWORD = 3;
	/** 未登陆导致失败 */
	public static final short RESULT_FAIL_NOT_LOGIN = 4;
	/** 未知错误,其他错误 */
	public static final short RESULT_FAIL_OTHER = -1;

	/** 包的最大长度 */
	public static final int MAX_PACKAGE_LENGTH = 16777216;

}
