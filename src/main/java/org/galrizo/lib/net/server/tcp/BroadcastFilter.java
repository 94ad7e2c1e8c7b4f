package org.galrizo.lib.net.server.tcp;

/**
 * 广播过滤器
 * 
 */
public interface BroadcastFilter {

	/**
	 * @return 该对话是否接收广播
	 */
	public boolean accept(SocketSession session);
}
