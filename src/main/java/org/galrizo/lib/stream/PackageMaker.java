package org.galrizo.lib.stream;

import java.nio.ByteBuffer;

/**
 * 数据包生产者
 *
 */
public interface PackageMaker {
	/**
	 * 处理数据，获得完整的数据包
	 */
	public void dealData(ByteBuffer buff, int len)
			throws Exception;
}
