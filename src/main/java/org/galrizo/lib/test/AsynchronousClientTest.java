/*
 * Load-test driver for the client library. main runs testServer, which builds 100 TestServerThread
 * instances sharing one TaskTracker, waits two seconds, starts them all, then parks the main
 * thread on obj. testCommunicate does the same with TestCommunicateThread and no tracker, and
 * testClient starts one TestClientThread. simpleTest logs one client into a local server through
 * SimpleTestHandler, which needs the static clientImpl to be set first.
 */
package org.galrizo.lib.test;

import com.google.protobuf.ByteString;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;
import org.galrizo.lib.net.data.SegPackage;

/**
 * 异步客户端测试
 *
 */
public class AsynchronousClientTest {
	
	/**
	 * Measures wall time across worker threads: start() records the start, and each worker calls
	 * endone() once when it finishes.
	 */
	public static class TaskTracker{
		private int taskCount;
		
		public TaskTracker(int taskCount){
			this.taskCount = taskCount;
		}
		private int endCount = 0;
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private Date startTime = new Date();
		
		public void start(){
			startTime = new Date();
			System.out.println("start at:"+sdf.format(startTime));
		}
		
		/**
		 * Synchronized because many worker threads call it. Only the call that brings endCount up
		 * to taskCount prints the elapsed time, for example the 100th call when taskCount is 100.
		 */
		public synchronized void endone(){
			endCount++;
			if(endCount == taskCount){
				Date endTime = new Date();
				long times = endTime.getTime()-startTime.getTime();
				System.out.println("end at:"+sdf.format(endTime)+", time:"+times+" ms");
			}
		}
	}
	
	public static void main(String[] args){
		testServer();
	}
	
	public static void testClient(){
		TestClientThread thread = new TestClientThread();
		thread.start();

		Runtime runtime = Runtime.getRuntime();
		// Maximum heap converted from bytes to megabytes by dividing by 1024 twice.
		long m = runtime.maxMemory()/1024/1024;
		System.out.println("wait1...:"+m);
		try {
			synchronized (obj) {
				obj.wait();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("=========here=======");
	}
	
	/**
	 * Monitor that main threads wait on. No code in this class notifies it, so the waiting thread
	 * stays blocked while the client threads run.
	 */
	private static Object obj = new Object();
	/**
	 * Static so that SimpleTestHandler's callback can send on the client that simpleTest creates.
	 * It must be assigned before the login ack arrives.
	 */
	private static TCPClientImpl clientImpl;
	/**
	 * 测试下行推送
	 */
	public static void testServer(){
		int threadCount = 100;
		int sendCount = 50000;
		TaskTracker tracker = new TaskTracker(threadCount);
		tracker.start();
		List<TestServerThread> list = new ArrayList<TestServerThread>();
		for(int i = 0; i < threadCount; i++){
			TestServerThread thread = new TestServerThread("Thread"+i, sendCount, tracker);
			list.add(thread);
		}
		System.out.println("all login");
		
		try {
			// Pauses two seconds between building the threads and starting them.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		for(int i = 0; i < list.size(); i++){
			TestServerThread thread = list.get(i);
			thread.start();
		}
		Runtime runtime = Runtime.getRuntime();
		long m = runtime.maxMemory()/1024/1024;
		System.out.println("wait0...:"+m);
		try {
			synchronized (obj) {
				obj.wait();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("=========here=======");
	}
	
	/**
	 * 测试上下行分发
	 */
	public static void testCommunicate(){
		int threadCount = 100;
		int sendCount = 50000;
		List<TestCommunicateThread> list = new ArrayList<TestCommunicateThread>();
		for(int i = 0; i < threadCount; i++){
			TestCommunicateThread thread = new TestCommunicateThread("Thread"+i, sendCount);
			list.add(thread);
		}
		System.out.println("all login");
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		for(int i = 0; i < list.size(); i++){
			TestCommunicateThread thread = list.get(i);
			thread.start();
		}
		Runtime runtime = Runtime.getRuntime();
		long m = runtime.maxMemory()/1024/1024;
		System.out.println("wait0...:"+m);
		try {
			synchronized (obj) {
				obj.wait();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("=========here=======");
	}
	
	/**
	 * On a successful login ack, sends one package with command 123 and the body "Hello World!".
	 * Other packages are ignored.
	 */
	private static class SimpleTestHandler extends BaseClientHandler{
		@Override
		protected void handleOthers(Client client, SegPackage pkg) {
			
		}
		@Override
		protected void handleLoginAck(Client client, SegPackage pkg)
				throws Exception {
			super.handleLoginAck(client, pkg);
			LoginAckBuff.LoginAck loginAck = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
			int result = loginAck.getResult();
			if(result == Constant.RESULT_SUCCESS){
				//登录成功，发送信息
				short cmdId = 123;
				clientImpl.sendPackage(cmdId, "Hello World!".getBytes());
			}
		}
	}
	/**简单测试*/
	public static void simpleTest(){
		String ip = "127.0.0.1";
		int port = 9001;
		clientImpl = new TCPClientImpl(ip, port);
		clientImpl.setHandler(new SimpleTestHandler());
		
		//向服务器发送一个登录包
		//服务器检测到客户端登录成功，会发送一个登录成功的回执
		LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
		loginBuilder.setUsername("admin");
		loginBuilder.setPassword("pwd");
		
		// When RSA setup throws, the stack trace is printed and login goes ahead without the
		// modulus and exponent fields.
		boolean encryption = true;
		if(encryption){
			//初始化RSA
			try {
				clientImpl.initRSA();
				loginBuilder.setRsaModule(ByteString.copyFrom(clientImpl.getRSAModuleBytes()));
				loginBuilder.setRsaKey(ByteString.copyFrom(clientImpl.getRSAPublicExponentBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LoginBuff.Login login = loginBuilder.build();
		// connect() must run before login(). If either one throws, simpleTest returns before it
		// waits on obj.
		try {
			clientImpl.connect();
			clientImpl.login(login);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		try {
			synchronized (obj) {
				obj.wait();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
