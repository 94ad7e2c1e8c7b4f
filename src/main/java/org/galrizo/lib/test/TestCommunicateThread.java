/*
 * Round-trip test client. The constructor connects to the host in server.ip on port 9527, and run
 * sends the login. When the login ack reports success, the handler starts a SendThread. That
 * thread sends sendCount packages under command 1234 for each of eight boolean-flag combinations,
 * then one "communicate-end". Replies with message id 123321 are counted, and the total is printed
 * when "communicate-end-ack" arrives.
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

public class TestCommunicateThread extends Thread{
	private TCPClientImpl clientImpl;
	private String name;
	private int sendCount;
	private String ip = System.getProperty("server.ip", "203.0.113.10");
	private int port = 9527;
	
	/**
	 * Per-instance reply counter. The handler's callbacks increment it.
	 */
	private int count = 0;
	
	/**
	 * Runs on its own thread, started from the login-ack callback, so the callback returns without
	 * waiting for all sends. With sendCount 50000 it sends 400000 packages and then one end
	 * marker. An exception stops the remaining sends and the end marker.
	 */
	private class SendThread extends Thread{
		@Override
		public void run() {
			try{
				short cmdId = 1234;
				byte[] bodyData = null;
				//发送非压缩，未加密
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, false, false, false);
				}
				//发送压缩，未加密
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, true, true, false);
				}
				//发送非压缩，加密
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, false, true, false);
				}
				//发送压缩，加密
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, true, false, false);
				}
				
				//发送非压缩，未加密，忽略
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, false, false, true);
				}
				//发送压缩，未加密，忽略
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, true, true, true);
				}
				//发送非压缩，加密，忽略
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, false, true, true);
				}
				//发送压缩，加密，忽略
				for(int i = 0; i < sendCount; i++){
					bodyData = "communicate-send".getBytes();
					clientImpl.sendPackage(cmdId, bodyData, true, false, true);
				}
				
				// Sent only after all eight loops finish. The server's "communicate-end-ack"
				// answer triggers the final count printout.
				bodyData = "communicate-end".getBytes();
				clientImpl.sendPackage(cmdId, bodyData, false, false, false);	
				System.out.println(name+" send over");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	private class TestCommunicateThreadHandler extends BaseClientHandler{
		@Override
		protected void handleLoginAck(Client client, SegPackage pkg)
				throws Exception {
			super.handleLoginAck(client, pkg);
			LoginAckBuff.LoginAck loginAck = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
			int result = loginAck.getResult();
			if(result == Constant.RESULT_SUCCESS){
				//send package
				SendThread thread = new SendThread();
				thread.start();
			}
		}
		
		@Override
		protected void handleOthers(Client client, SegPackage pkg) {
			// Only message id 123321 is examined, and other packages are dropped without output.
			if(pkg.getHead().getMessageId() == 123321){
				byte[] realBody = pkg.getRealBody();
				String info = new String(realBody);
				if("communicate-ack".equals(info)){
					count++;
				}else if("communicate-end-ack".equals(info)){
					System.out.println("[communicate] end,client received count:"+count);
				}else{
					System.out.println("[client]-other-info:"+info);
				}
			}
		}
	}
	/**
	 * Connects during construction. Login waits until start() runs run().
	 */
	public TestCommunicateThread(String name, int sendCount){
		this.name = name;
		this.sendCount = sendCount;
		clientImpl = new TCPClientImpl(ip, port);
		clientImpl.setHandler(new TestCommunicateThreadHandler());
		boolean rs = clientImpl.connect();
		if(rs){
			System.out.println(name+" connnect ok");
		}
	}
	
	@Override
	public void run() {		
		//登录
		LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
		loginBuilder.setUsername("admin");
		loginBuilder.setPassword("pwd");
		
		// If RSA setup throws, the stack trace is printed and the login is built without the key
		// fields.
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
