/*
 * Every five seconds, broadcasts a fixed-layout message to logged-in clients through TCPServer,
 * using message id 34 and a rising serial number. getData builds the body, and the counter in the
 * body also rises by one on each call.
 */
package org.galrizo.lib.test;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.util.Util;

public class TestBroadcastThread extends Thread {
	
	private TCPServer server;
	
	public TestBroadcastThread(TCPServer server){
		this.server = server;
	}

	private int sn = 100;
	private byte[] getData(){
		byte[] content = "abc".getBytes();
		try {
			content = (sn+"信息"+sn).getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		short contentLength = (short) content.length;

		// sn(4) + callingId(20) + msgType(2) + time(7) + content length(2)
		int totalLength = contentLength + 35;
		ByteBuffer buff = ByteBuffer.allocate(totalLength);

		//callingId
		String call = "13912345001000000000";//20

		//msgType
		short code = 6;//2

		//time
		String time = "20121130123456";
		byte[] btime = Util.str2bcd(time);//7

		// sn increases once per call, so each broadcast carries a different number in its body and
		// its content.
		buff.putInt(sn++);
		buff.put(call.getBytes());
		buff.putShort(code);
		buff.put(btime);
		//content length
		buff.putShort(contentLength);
		//info
		buff.put(content);

		return buff.array();
	}
	
	@Override
	public void run() {
		int serialNumber = 1;
		while(true){
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			short messageId = 34;
			server.broadcastPackageToLogged(false, false, false, messageId, serialNumber++, this.getData(), null);
		}
	}	
}
