package org.galrizo.lib.stream;

/**
 * 数据包处理器
 * 通常数据读写都是无限长度的
 * 用户可以自定义接口，以接受特定长度或者结构的数据
 * 
 */
public interface PackageHandler {
	
	/**
	 * 一个完整数据包获得
	 * 
	 * @param bytes
	 */
	public void packageReceived(byte[] bytes);
}
