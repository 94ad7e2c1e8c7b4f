/*
 * One test client. The constructor connects to the host in the server.ip property on port 9527.
 * run logs in, attaching RSA public-key parts when it can. On a successful login ack the handler
 * sends "download" and starts a timer. It then counts "send data" replies with message id 1233 and
 * reports the total and rate when "send over" arrives.
 */
package org.galrizo.lib.test;

import com.google.protobuf.ByteString;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;
import org.galrizo.lib.net.data.SegPackage;

public class TestClientThread extends Thread{
	private TCPClientImpl clientImpl;
	private String ip = System.getProperty("server.ip", "203.0.113.10");
	private int port = 9527;
	
	private static int count = 0;
	/**
	 * Static and synchronized on the class, so the counter is shared by every TestClientThread in
	 * the JVM.
	 */
	private static synchronized int addCount(){
		return ++count;
	}
	
	private class TestClientThreadHandler extends BaseClientHandler{
		
		@Override
		protected void handleLoginAck(Client client, SegPackage pkg)
				throws Exception {
			super.handleLoginAck(client, pkg);
			LoginAckBuff.LoginAck loginAck = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
			int result = loginAck.getResult();
			if(result == Constant.RESULT_SUCCESS){
				//send package
				short cmdId = 123;
				clientImpl.sendPackage(cmdId, "download".getBytes(), false, false, false);
				starttime = System.currentTimeMillis();
				System.out.println("start here..");
			}
		}
		
		private long starttime = 0;
		private long endtime = 0;

		@Override
		protected void handleOthers(Client client, SegPackage pkg) {
			if(pkg.getHead().getMessageId() == 1233){
				byte[] data = pkg.getRealBody();
				String info = new String(data);
				if("send data".equals(info)){
					int count = addCount();
					if(count%50000==0){
						System.out.println("received:"+count);
					}
				}else if("send over".equals(info)){
					endtime = System.currentTimeMillis();
					long time = endtime-starttime;
					// This count is the static total over all clients. Rate equals count per
					// millisecond times 1000, so 100000 packages in 2000 ms gives 50000.0. An
					// elapsed time of 0 gives an empty string.
					String speed = time==0?"":String.valueOf(1.0*count/time*1000);
					System.out.println("client receive count:"+count+", time:"+time+", speed:"+speed);
				}else{
					System.out.println("info:"+info);
				}
			}
		}
	}
	/**
	 * Connects at construction, so the thread that creates the object makes the connection. A
	 * failed connect only skips the message, and run still attempts login.
	 */
	public TestClientThread(){
		clientImpl = new TCPClientImpl(ip, port);
		clientImpl.setHandler(new TestClientThreadHandler());
		boolean rs = clientImpl.connect();
		if(rs){
			System.out.println("TestClientThread connnect ok");
		}
	}
	@Override
	public void run() {		
		//登录
		LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
		loginBuilder.setUsername("admin");
		loginBuilder.setPassword("pwd");
		
		boolean encryption = true;//该处用来设定用户是否需要用rsa公钥对包体进行加密
		if(encryption){
			//初始化RSA
			//获取用户的公钥信息
			try {
				clientImpl.initRSA();
				loginBuilder.setRsaModule(ByteString.copyFrom(clientImpl.getRSAModuleBytes()));
				loginBuilder.setRsaKey(ByteString.copyFrom(clientImpl.getRSAPublicExponentBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		LoginBuff.Login login = loginBuilder.build();
		try {
			clientImpl.login(login);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
