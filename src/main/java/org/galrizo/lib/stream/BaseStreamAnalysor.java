/*
 * Rebuilds length-framed packages from stream bytes that may arrive in any chunking and passes
 * each whole package to the PackageHandler. handleStream first gathers a 16-byte header, then the
 * body that the header's length field calls for. Fragments stay in the head and body lists between
 * calls, so one instance must get one stream's bytes in order.
 */
package org.galrizo.lib.stream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.galrizo.lib.net.Constant;
import org.galrizo.lib.util.Util;

/**
 * 基本流数据解析器
 *
 */
public class BaseStreamAnalysor implements StreamAnalysor{

	/** 数据包处理器 **/
	private PackageHandler handler;
	
	/** 数据包头长度 **/
	private static final int HEAD_SIZE = 16;
	/** 数据包头内容 **/
	private List<byte[]> headByteList = new ArrayList<byte[]>();
	/** 数据包体内容 **/
	private List<byte[]> bodyByteList = new ArrayList<byte[]>();
	/** 需要读取数据包头长度 **/
	private int headNeed = HEAD_SIZE;
	/** 需要读取数据体长度 **/
	private int bodyNeed = 0;
	/** 数据包总长度 **/
	private int tempTotalSize;
	
	public BaseStreamAnalysor(PackageHandler handler){
		this.handler = handler;
	}
	
	/**
	 * 初始化清空数据
	 */
	private void reset() {
		headByteList.clear();
		bodyByteList.clear();
		headNeed = HEAD_SIZE;
		bodyNeed = 0;
	}
	
	/**
	 * Joins the header fragments, whose lengths sum to HEAD_SIZE, and reads the total length as an
	 * int at offset 12. The value is kept in tempTotalSize so that dealPackage can size its buffer
	 * exactly.
	 */
	private int calTotalSize(){
		ByteBuffer buff = ByteBuffer.allocate(HEAD_SIZE);
		for(byte[] b : headByteList){
			buff.put(b);
		}
		int totalSize = Util.getInt(buff.array(), 12);
		
		this.tempTotalSize = totalSize;
		return totalSize;
	}
	
	/**
	 * 处理一个包
	 * @throws Exception 
	 */
	private void dealPackage() throws Exception{
		// The finally block resets state even when the handler throws, so the next bytes are read
		// as a new header.
		try{
			ByteBuffer buff = ByteBuffer.allocate(tempTotalSize);
			for(byte[] b : headByteList){
				buff.put(b);
			}
			for(byte[] b : bodyByteList){
				buff.put(b);
			}
			
			handler.packageReceived(buff.array());
		}finally{
			reset();
		}
	}
	
	@Override
	public void handleStream(ByteBuffer buff
			, int len) throws Exception {
		int leftBytes;
		while((leftBytes = buff.limit()-buff.position()) > 0){
			if(headNeed==0
					&&bodyNeed==0){
				//不可能的状态
				reset();
				throw new IOException("###error:"+headNeed+" "+bodyNeed+"  left:"+leftBytes);
			}
			
			//读取包头
			if(headNeed > 0){
				if(leftBytes < headNeed){
					//数据不够，直接读完，等待下次读取
					byte[] temp = new byte[leftBytes];
					buff.get(temp);
					// Only the first fragment of a header holds byte 0, so only it is checked
					// against Constant.STX.
					if(headNeed==HEAD_SIZE
							&&temp[0] != Constant.STX){
						throw new IOException("stx is wrong:"+temp[0]);
					}
					headByteList.add(temp);
					headNeed -= leftBytes;
					break;
				}
				//数据足够读取包头
				byte[] temp = new byte[headNeed];
				buff.get(temp);
				if(headNeed==HEAD_SIZE
						&&temp[0] != Constant.STX){
					throw new IOException("stx is wrong:"+temp[0]);
				}
				headByteList.add(temp);
				
				headNeed = 0;
				int totalSize = calTotalSize();
				// The length counts the header too: a value of 40 leaves bodyNeed 24. A value of
				// 16 means an empty body, and that package is sent at once.
				if(totalSize < HEAD_SIZE
						||totalSize > Constant.MAX_PACKAGE_LENGTH){
					reset();
					throw new IOException("###large package, length:"+totalSize);
				}
				bodyNeed = totalSize - HEAD_SIZE;
				if(bodyNeed == 0){
					//直接发送
					dealPackage();
				}
			}
			
			//读取包体
			leftBytes = buff.limit()-buff.position();
			// If the buffer is empty, or a header-only package was just sent, reading the body is
			// skipped and the loop checks for more bytes.
			if(leftBytes == 0
					||bodyNeed <= 0){
				continue;
			}
			if(leftBytes >= bodyNeed){
				//数据足够
				byte[] temp = new byte[bodyNeed];
				buff.get(temp);
				bodyByteList.add(temp);
				bodyNeed = 0;
				
				//发送
				dealPackage();
			}else{
				//不够读，需要等待下次网络数据到达
				byte[] temp = new byte[leftBytes];
				buff.get(temp);
				bodyByteList.add(temp);
				bodyNeed -= leftBytes;
				
				break;
			}
		}
	}

}
