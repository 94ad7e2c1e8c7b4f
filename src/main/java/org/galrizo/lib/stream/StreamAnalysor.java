package org.galrizo.lib.stream;

import java.nio.ByteBuffer;

/**
 * 数据流解析器
 *
 */
public interface StreamAnalysor {
	/**
	 * 处理数据，获得完整的数据包
	 */
	public void handleStream(ByteBuffer buff, int len)
			throws Exception;
}
