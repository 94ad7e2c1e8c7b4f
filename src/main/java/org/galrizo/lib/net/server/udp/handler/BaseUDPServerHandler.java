/*
 * Dispatches each decoded datagram by message id to the login, logout, keep-alive or fallback
 * hook, and keeps one DES key per remote address. The key for the sender is looked up and attached
 * to the session before parsing, so decoding and replies use whatever key the last RSA-keyed login
 * from that address produced. Login checks the credentials and, when the client supplies an RSA
 * public key, generates, stores and returns an RSA-encrypted DES key in the acknowledgement.
 * Subclasses override the protected hooks to add message types or change the credential check.
 */
package org.galrizo.lib.net.server.udp.handler;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.net.SocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.util.Util;

public class BaseUDPServerHandler implements UDPServerHandler {

	/** 登陆时发给各客户端地址的DES密钥 */
	private Map<SocketAddress, SecretKey> DESKeys = new ConcurrentHashMap<SocketAddress, SecretKey>();

	@Override
	public void handlePackage(byte[] data, int offset, int length,UDPServer server, SocketSession session) throws Exception {
		// Null when the address has not done an RSA-keyed login yet or has logged out; the same
		// value goes to the session so its replies are encoded with it.
		SecretKey DESKey = DESKeys.get(session.getRemoteAddress());
		session.setDESKey(DESKey);
		SegPackage pkg = SegPackage.parse(data, offset, length, DESKey);
		
		if(pkg.getHead().getMessageId() == Constant.MESSAGE_ID_LOGIN){
			handleLogin(pkg, server, session);
		}else if(pkg.getHead().getMessageId() == Constant.MESSAGE_ID_LOGOUT){
			handleLogout(pkg, server, session);
		}else if(pkg.getHead().getMessageId() == Constant.MESSAGE_ID_ACTIVETEST){
			handleActiveTest(pkg, server, session);
		}else{
			handleOthers(pkg, server, session);
		}
	}

	/**
	 * Fallback for every message id not matched above; it only logs the id.
	 */
	protected void handleOthers(SegPackage pkg,UDPServer server,SocketSession session) throws Exception{
		System.out.println("[BaseUDPServerHandler]received message, message Id is: " + pkg.getHead().getMessageId());
	}
	
	protected void handleLogout(SegPackage pkg,UDPServer server,SocketSession session){
		DESKeys.remove(session.getRemoteAddress());
	}
	/**
	 * 
	 * @param login
	 * @return 0 login ok 
	 */
	protected int checkLogin(LoginBuff.Login login){
		String userName = login.getUsername();
		String password = login.getPassword();
		// The expected credentials come from the login.username and login.password system
		// properties, each with a built-in default when unset; the name is checked first, so a
		// wrong name and a wrong password together report the name failure.
		if(!System.getProperty("login.username", "admin").equals(userName))return Constant.RESULT_FAIL_USER_NAME;
		if(!System.getProperty("login.password", "pwd").equals(password))return Constant.RESULT_FAIL_PASSWORD;
		
		return Constant.RESULT_SUCCESS;
	}
	
	protected void handleLogin(SegPackage pkg,UDPServer server,SocketSession session) throws Exception{
		Head head = pkg.getHead();
		
		// The acknowledgement echoes the request's sequence number.
		int sequenceNo = head.getSequenceNo();
		
		byte[] realBody = pkg.getRealBody();

		LoginBuff.Login loginBuff = LoginBuff.Login.parseFrom(realBody);
		
		//do login
		int loginResult = checkLogin(loginBuff);
		
		//build loginAck
		LoginAckBuff.LoginAck.Builder loginAckBuilder = LoginAckBuff.LoginAck.newBuilder();
		
		if(loginResult != Constant.RESULT_SUCCESS){
			loginAckBuilder.setResult(loginResult);
			
			byte[] loginAckBodyBuff = loginAckBuilder.build().toByteArray();
			
			session.sendPackage(false, false, false, Constant.MESSAGE_ID_LOGIN_ACK, sequenceNo, loginAckBodyBuff);
			
		}else{
			loginAckBuilder.setResult(Constant.RESULT_SUCCESS);
			
			//如果有RSA公钥,则返回RSA加密的des密钥
			if(loginBuff.hasRsaModule() && loginBuff.hasRsaKey()){
				byte[] rsaModuleBytes = loginBuff.getRsaModule().toByteArray();
				byte[] rsaPublicExponentBytes = loginBuff.getRsaKey().toByteArray();
				
				
				BigInteger rsaModule = new BigInteger(1, rsaModuleBytes);
				BigInteger publicExponent = new BigInteger(1, rsaPublicExponentBytes);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(rsaModule, publicExponent);
				PublicKey publicKey = keyFactory.generatePublic(publicKeySpec );
				
				SecureRandom random = new SecureRandom();
				// Eight seed bytes form the DES key; it is stored for this address before the ack
				// is sent, so the next datagram from that address is parsed with the new key.
				byte[] desKeyBytes = random.generateSeed(8);
				SecretKey DESKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(desKeyBytes));
				DESKeys.put(session.getRemoteAddress(), DESKey);
				
 				byte[] rsaDesKeyBytes = Util.encodeRSA(publicKey, desKeyBytes);
				
				loginAckBuilder.setDesKey(ByteString.copyFrom(rsaDesKeyBytes));
			}
			
			byte[] bodyBytes = loginAckBuilder.build().toByteArray();
			
			session.sendPackage(false, false, false, Constant.MESSAGE_ID_LOGIN_ACK, sequenceNo, bodyBytes);
		}
		
	}
	
	protected void handleActiveTest(SegPackage pkg,UDPServer server,SocketSession session) throws Exception{
		Head head = pkg.getHead();
		int sequenceNo = head.getSequenceNo();
		session.sendPackage(false, false, false, Constant.MESSAGE_ID_ACTIVETEST_ACK, sequenceNo, new byte[0]);
	}

	@Override
	public void exceptionCaught(Throwable e) {
		e.printStackTrace();
	}
	
}
