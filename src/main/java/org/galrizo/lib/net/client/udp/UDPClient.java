package org.galrizo.lib.net.client.udp;

import org.galrizo.lib.net.client.Client;

/**
 * udp client
 * 
 *
 */
public interface UDPClient extends Client {
	/**
	 * 数据缓冲大小
	 * 
	 * @param size
	 */
	public void setDataBuffSize(int size);

	public int getDataBuffSize();

}
