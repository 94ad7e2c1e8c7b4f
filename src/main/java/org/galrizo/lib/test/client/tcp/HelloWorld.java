/*
 * Minimal TCP client: it connects, logs in as a fixed user with an RSA public key attached, and
 * then parks the main thread while TCPHandler reacts to the server's replies.
 */
package org.galrizo.lib.test.client.tcp;

import com.google.protobuf.ByteString;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.client.tcp.TCPClientImpl;

public class HelloWorld {
    private static TCPClientImpl clientImpl;
    private final static Object obj = new Object();
    public static void main(String[] args) {
        String ip = System.getProperty("server.ip", "203.0.113.10");
        int port = 9527;
        clientImpl = new TCPClientImpl(ip, port);
        clientImpl.setHandler(new TCPHandler());
        // If the connection fails, main returns at once and no login is sent.
        if(clientImpl.connect()){
            LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
            loginBuilder.setUsername("admin");
            loginBuilder.setPassword("pwd");
            boolean encryption = true;
            if(encryption){
                try {
                    // An exception during RSA setup is printed and the login is still sent,
                    // possibly without the RSA fields.
                    clientImpl.initRSA();
                    
                    loginBuilder.setRsaModule(ByteString.copyFrom(clientImpl.getRSAModuleBytes()));
                    loginBuilder.setRsaKey(ByteString.copyFrom(clientImpl.getRSAPublicExponentBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LoginBuff.Login login = loginBuilder.build();
            
            // check client login
            clientImpl.login(login);
            
            
            try {
                // obj is private to this class and nothing here calls notify on it, so main waits
                // until it is interrupted.
                synchronized (obj) {
                    obj.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
