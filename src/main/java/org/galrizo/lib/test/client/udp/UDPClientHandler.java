/*
 * UDP throughput test. A successful login starts a separate sender thread that fires 100000 empty
 * packages with id 8 and then one with id 9. Meanwhile this handler counts incoming id 123
 * packages and prints the count whenever an id 321 package arrives.
 */
package org.galrizo.lib.test.client.udp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.data.SegPackage;

public class UDPClientHandler extends  BaseClientHandler {
    
    /**
     * One formatter per handler, used only to timestamp messages that are neither 123 nor 321.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Override
    protected void handleOthers(Client client, SegPackage pkg) {
        if(pkg.getHead().getMessageId() == 123){
            backCount ++;
        }else if(pkg.getHead().getMessageId() == 321){
            System.out.println("backCount:" + backCount);
        }else{
            System.out.println("messageId:" + pkg.getHead().getMessageId() + "[" + sdf.format(new Date()) + "]");
        }
    }
    
    /**
     * Counts id 123 packages for the life of the handler; it is never reset, so a second 321
     * prints the running total.
     */
    private int backCount = 0;
    @Override
    protected void handleLoginAck(Client client, SegPackage pkg) throws Exception {
        super.handleLoginAck(client, pkg);
        LoginAckBuff.LoginAck loginack = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
        System.out.println("client receive login ack:" + loginack.getResult());
        if(loginack.getResult() == Constant.RESULT_SUCCESS){
            // Sending runs on its own thread, so the login callback returns without waiting for
            // the whole burst.
            Thread thread = new Thread(new SendThread(client));
            thread.start();
        }
    }
    
    private class SendThread implements Runnable{
        private Client client;
        
        public SendThread(Client client){
            this.client = client;
        }
        
        @Override
        public void run() {
            byte[] body = new byte[0];
            short mid = 8;
            short end = 9;
            int count = 100000;
            for (int i = 0; i < count; i++) {
                client.sendPackage(mid, body);
                // 每发送450个包暂停一下
                if((i + 1) % 450 == 0){
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // A 10 ms gap before the end package with id 9.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            client.sendPackage(end, body);
        }
    }
}
