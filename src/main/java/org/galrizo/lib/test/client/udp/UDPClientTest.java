/*
 * Starts a UDP client against localhost port 9527. It picks the Person demo handler when the first
 * argument is buff and the counting handler otherwise, then logs in without RSA and sends one
 * heartbeat.
 */
package org.galrizo.lib.test.client.udp;

import com.google.protobuf.ByteString;

import java.net.SocketException;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.udp.UDPClientImpl;

public class UDPClientTest {
    public static void main(String[] args) {
        Client client;
        try {
            // A SocketException while creating the client is printed and main returns without
            // logging in.
            client = new UDPClientImpl("127.0.0.1", 9527);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        client.setHandler(args.length > 0 && "buff".equals(args[0]) ? new UDPClientBuffHandler() : new UDPClientHandler());
        
        LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
        loginBuilder.setUsername("admin");
        loginBuilder.setPassword("pwd");
        // With encryption false the RSA block is skipped and the login carries no RSA module or key.
        boolean encryption = false;
        if (encryption) {
            try {
                client.initRSA();

                loginBuilder.setRsaModule(ByteString.copyFrom(client.getRSAModuleBytes()));
                loginBuilder.setRsaKey(ByteString.copyFrom(client.getRSAPublicExponentBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        LoginBuff.Login login = loginBuilder.build();
        // check client login
        client.login(login);
        // The heartbeat follows login() directly, and main then returns.
        client.sendHearBeat();
    }
}
