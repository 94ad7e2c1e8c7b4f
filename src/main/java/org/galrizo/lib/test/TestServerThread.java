/*
 * Drives one load-test client. The constructor opens a TCP connection and installs an inner
 * handler, and run() sends a login carrying RSA key material. When a successful login
 * acknowledgement arrives, the handler sends a burst of "hello" packages and then a single end
 * package. Nothing is sent until that acknowledgement arrives, and the tracker is notified once
 * per thread, only after its burst has gone out.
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

/**
 * 登录后发送测试包的线程
 * 
 */
public class TestServerThread extends Thread {
    private String       name;
    private TCPClientImpl clientImpl;
    /**
     * The server address comes from the server.ip system property, falling back to the literal
     * default; the port is fixed.
     */
    private String       ip = System.getProperty("server.ip", "203.0.113.10");
    private int          port = 9527;
    /**
     * Number of packages sent for each flag combination, so the whole burst is 8 * sendCount plus
     * one end package; for example, 100 gives 801 packages.
     */
    private int           sendCount;
    private AsynchronousClientTest.TaskTracker tracker;
    
    private class TestServerThreadHandler extends BaseClientHandler {
        @Override
        protected void handleLoginAck(Client client, SegPackage pkg) throws Exception {
            // The base handler processes the acknowledgement first, then the body is parsed again
            // here to read the result code.
            super.handleLoginAck(client, pkg);
            LoginAckBuff.LoginAck loginack = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
            if(loginack.getResult() == Constant.RESULT_SUCCESS){
                final short messageId = 10010;
                final short messageEnd = 10011;
                
                //开始发送数据
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, false, false, false);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, true, true, false);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, false, true, false);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, true, false, false);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, false, false, true);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, true, true, true);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, false, true, true);
                }
                for (int i = 0; i < sendCount; i++) {
                    byte[] bodyData = ("hello").getBytes();
                    clientImpl.sendPackage(messageId, bodyData, true, false, true);
                }
                
                // The end package goes out once, with all three flags false, after every loop has
                // finished. The tracker is notified only on this path, so a failed login never
                // reaches endone().
                clientImpl.sendPackage(messageEnd, "end".getBytes(), false, false, false);
                System.out.println(name + " send over");
                tracker.endone();
            }
        }

        /**
         * Every other incoming package is ignored.
         */
        @Override
        protected void handleOthers(Client client, SegPackage pkg) {
        }
    }

    public TestServerThread(String name, int sendCount, AsynchronousClientTest.TaskTracker tracker) {
        this.name = name;
        this.sendCount = sendCount;
        this.tracker = tracker;
        // Connecting happens in the constructor; if connect() returns false nothing is printed and
        // run() still attempts the login.
        this.clientImpl = new TCPClientImpl(ip, port);
        this.clientImpl.setHandler(new TestServerThreadHandler());
        if (this.clientImpl.connect()) {
            System.out.println(name + " connnect ok");
        }
    }

    @Override
    public void run() {
        //登录
        LoginBuff.Login.Builder loginBuilder = LoginBuff.Login.newBuilder();
        loginBuilder.setUsername("admin");
        loginBuilder.setPassword("pwd");
        // This is always true, so the RSA block always runs. If initRSA or a key getter throws,
        // the error is printed and the login is still sent, with whichever RSA fields were set
        // before the exception.
        boolean encryption = true;
        if(encryption){
            try {
                clientImpl.initRSA();
                
                loginBuilder.setRsaModule(ByteString.copyFrom(clientImpl.getRSAModuleBytes()));
                loginBuilder.setRsaKey(ByteString.copyFrom(clientImpl.getRSAPublicExponentBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LoginBuff.Login login = loginBuilder.build();
        
        // check client login
        try {
            // The login is sent on this thread; the reply arrives through
            // TestServerThreadHandler.handleLoginAck, which does all the sending.
            this.clientImpl.login(login);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
