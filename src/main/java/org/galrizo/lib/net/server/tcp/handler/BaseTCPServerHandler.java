/*
 * Default package handler that dispatches on the head's message id to login, logout, the
 * keep-alive test, or a catch-all that only prints the id. Login parses a protobuf body and checks
 * the name and password against system properties. On success it marks the session logged in, and
 * if the client sent an RSA public key, it creates a random DES key for the session and returns it
 * RSA-encrypted in the ack. Replies reuse the request's sequence number and are sent uncompressed,
 * unencrypted and without CRC. Subclasses change behaviour by overriding the protected steps.
 */
package org.galrizo.lib.net.server.tcp.handler;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.util.Util;

public class BaseTCPServerHandler implements TCPServerHandler {

	@Override
	public void handlePackage(SegPackage pkg, TCPServer server, SocketSession session) throws Exception {
		if (pkg.getHead().getMessageId() == Constant.MESSAGE_ID_LOGIN) {
			handleLogin(pkg, server, session);
		} else if (pkg.getHead().getMessageId() == Constant.MESSAGE_ID_LOGOUT) {
			handleLogout(pkg, server, session);
		} else if (pkg.getHead().getMessageId() == Constant.MESSAGE_ID_ACTIVETEST) {
			handleActiveTest(pkg, server, session);
		} else {
			handleOthers(pkg, server, session);
		}
	}

	protected void handleOthers(SegPackage pkg, TCPServer server, SocketSession session) throws Exception {
		System.out.println("[BaseTCPServerHandler]received message, message Id is: " + pkg.getHead().getMessageId());
	}

	/**
	 * Only clears the flag; the connection and any DES key stay as they are.
	 */
	protected void handleLogout(SegPackage pkg, TCPServer server, SocketSession session) {
		session.setLogin(false);
	}

	/**
	 * 
	 * @param login
	 * @return 0 login ok
	 */
	protected int checkLogin(LoginBuff.Login login) {
		String userName = login.getUsername();
		String password = login.getPassword();
		// Unset properties fall back to built-in defaults. The name is checked first, so when both
		// name and password are wrong, the name failure is reported.
		if (!System.getProperty("login.username", "admin").equals(userName))
			return Constant.RESULT_FAIL_USER_NAME;
		if (!System.getProperty("login.password", "pwd").equals(password))
			return Constant.RESULT_FAIL_PASSWORD;

		return Constant.RESULT_SUCCESS;
	}

	protected void handleLogin(SegPackage pkg, TCPServer server, SocketSession session) throws Exception {
		Head head = pkg.getHead();
		int sequenceNo = head.getSequenceNo();

		LoginBuff.Login loginBuff = LoginBuff.Login.parseFrom(pkg.getRealBody());

		int loginResult = checkLogin(loginBuff);

		LoginAckBuff.LoginAck.Builder loginAckBuilder = LoginAckBuff.LoginAck.newBuilder();
		loginAckBuilder.setResult(loginResult);

		if (loginResult == Constant.RESULT_SUCCESS) {
			session.setLogin(true);

			// 如果有RSA公钥,则生成该对话的DES密钥,并用RSA加密后返回
			if (loginBuff.hasRsaModule() && loginBuff.hasRsaKey()) {
				// Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set stays
				// positive, and a leading zero byte from the client is harmless.
				BigInteger rsaModule = new BigInteger(1, loginBuff.getRsaModule().toByteArray());
				BigInteger publicExponent = new BigInteger(1, loginBuff.getRsaKey().toByteArray());
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(rsaModule, publicExponent));

				// DES takes exactly 8 key bytes, drawn here from SecureRandom.
				byte[] desKeyBytes = new byte[8];
				new SecureRandom().nextBytes(desKeyBytes);
				SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DES");
				// The key is set on the session before the ack is sent, yet the ack itself travels
				// unencrypted because its flags are all false.
				session.setDESKey(desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)));

				loginAckBuilder.setDesKey(ByteString.copyFrom(Util.encodeRSA(publicKey, desKeyBytes)));
			}
		}

		byte[] bodyBytes = loginAckBuilder.build().toByteArray();
		// A failed login still gets an ack, carrying the failure result and no key.
		session.sendPackage(false, false, false, Constant.MESSAGE_ID_LOGIN_ACK, sequenceNo, bodyBytes);
	}

	protected void handleActiveTest(SegPackage pkg, TCPServer server, SocketSession session) throws Exception {
		int sequenceNo = pkg.getHead().getSequenceNo();
		// Echoes the sequence number with an empty body so the client can match the answer; in the
		// Netty server, receiving the test package has already refreshed the session's last-active
		// time.
		session.sendPackage(false, false, false, Constant.MESSAGE_ID_ACTIVETEST_ACK, sequenceNo, new byte[0]);
	}

	@Override
	public void exceptionCaught(Throwable e) {
		e.printStackTrace();
	}

	@Override
	public void clientConnected(TCPServer server, SocketSession session) {
	}

	@Override
	public void clientDisconnected(TCPServer server, SocketSession session) {
	}

}
