/*
 * Server-side contract. It starts listening and broadcasts packages through its session manager.
 * It holds the app id put into package heads, the handler that receives events, and the default
 * compress/encrypt/CRC flags used by the short sendPackage form.
 */
package org.galrizo.lib.net.server.tcp;

import org.galrizo.lib.net.server.tcp.handler.TCPServerHandler;

/**
 * TCP服务
 * 
 */
public interface TCPServer {

	public void startService();

	/**
	 * 广播报文
	 * 
	 * @param exceptSession
	 *            排除对话
	 */
	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData,
			SocketSession exceptSession);

	/**
	 * 广播报文给已登陆的对话
	 */
	public void broadcastPackageToLogged(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber,
			byte[] bodyData, SocketSession exceptSession);

	/**
	 * 广播报文给过滤器接受的对话
	 */
	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData,
			BroadcastFilter filter);

	public SessionManager getSessionManager();

	public int getAppId();

	public void setAppId(int appId);

	public TCPServerHandler getHandler();

	public void setHandler(TCPServerHandler handler);

	/**
	 * 当前连接数
	 */
	public int getConnectionCount();

	/**
	 * The defaults affect only sendPackage(messageId, serialNumber, bodyData); the full form and
	 * every broadcast pass their own flags.
	 */
	public void setDefaultIsCompressed(boolean isCompressed);

	public void setDefaultIsEncrypt(boolean isEncrypt);

	public void setDefaultIsCRC(boolean isCRC);

	public boolean getDefaultIsCompressed();

	public boolean getDefaultIsEncrypt();

	public boolean getDefaultIsCRC();
}
