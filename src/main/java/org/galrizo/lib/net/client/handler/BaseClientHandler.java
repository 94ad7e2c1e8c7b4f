/*
 * Default handler: it routes a login ack to its own processing and only logs the message id of any
 * other package, and it prints errors and connection events to the console. On a successful ack it
 * recovers the session DES key by RSA-decrypting it with the client's private key, installs it
 * with initDES, and then registers the client with ClientManager so its timer task starts to be
 * run.
 */
package org.galrizo.lib.net.client.handler;

import java.io.IOException;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.manager.ClientManager;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.util.Util;

public class BaseClientHandler implements ClientHandler {

	@Override
	public void handlePackage(Client client, SegPackage pkg) throws Exception {
		if (pkg.getHead().getMessageId() == Constant.MESSAGE_ID_LOGIN_ACK)
			handleLoginAck(client, pkg);
		else
			handleOthers(client, pkg);
	}

	/**
	 * Subclasses override this to handle every message id except the login ack.
	 */
	protected void handleOthers(Client client, SegPackage pkg) throws Exception {
		System.out.println("[BaseClientHandler]client receive message:" + pkg.getHead().getMessageId());
	}

	@Override
	public void exceptionCaught(Throwable e) {
		e.printStackTrace();
	}

	protected void handleLoginAck(Client client, SegPackage pkg)
			throws Exception {
		byte[] realBody = pkg.getRealBody();
		LoginAckBuff.LoginAck loginAck = LoginAckBuff.LoginAck.parseFrom(realBody);
		// A failed result ends here: no DES key is installed and the client is not registered.
		if (loginAck.getResult() == Constant.RESULT_SUCCESS) {
			if (loginAck.hasDesKey()) {
				byte[] rdesKeyBytes = loginAck.getDesKey().toByteArray();
				// Only the first Client.RSA_DATA_LENGTH bytes (2048 / 8 = 256) of the field are
				// decrypted, which is one RSA block for the key size used by initRSA.
				byte[] decodeDesKeyByte = Util.decodeRSA(
						client.getRSAPrivateKey(), rdesKeyBytes, 0,
						Client.RSA_DATA_LENGTH);
				// The key must decrypt to exactly 8 bytes; anything else fails before initDES or
				// registration.
				if (decodeDesKeyByte.length != 8)
					throw new IOException(
							"return des key is wrong,decrypted key bytes is:"
									+ Util.getBytesString(decodeDesKeyByte));
				client.initDES(decodeDesKeyByte);
			}
			// Registration comes after initDES, so a bad DES key stops the client from being
			// scheduled.
			ClientManager.addClient(client);
		}
	}

	@Override
	public void clientConnected() {
		System.out.println("clientConnected");
	}

	@Override
	public void clientDisConnected() {
		System.out.println("clientDisConnected");
	}

}
