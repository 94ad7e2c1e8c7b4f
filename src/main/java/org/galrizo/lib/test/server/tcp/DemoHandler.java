/*
 * Demo TCP handler for the NIO server. Logins are checked against system properties, and other
 * packets are dispatched by message id to stream a download, log text, tally header flag
 * combinations, decode a fixed binary layout or relay to logged sessions. Connects and disconnects
 * print the server's connection count, and a disconnect also broadcasts a logout notice. The tally
 * array and end counter are instance fields shared by every session and updated in place.
 */
package org.galrizo.lib.test.server.tcp;

import java.io.UnsupportedEncodingException;

import org.galrizo.lib.buff.LoginBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.net.server.tcp.handler.BaseTCPServerHandler;
import org.galrizo.lib.util.SegPackageUtil;
import org.galrizo.lib.util.Util;

public class DemoHandler extends BaseTCPServerHandler {
    @Override
    protected int checkLogin(LoginBuff.Login login) {
        String userName = login.getUsername();
        String password = login.getPassword();
        if(!System.getProperty("login.username", "admin").equals(userName)){
            return Constant.RESULT_FAIL_USER_NAME;
        }
        if(!System.getProperty("login.password", "pwd").equals(password)){
            return Constant.RESULT_FAIL_PASSWORD;
        }
        return Constant.RESULT_SUCCESS;
    }
    
    /**
     * Maps the flags to a bit index of 0 to 7, with compressed worth 4, encryption 2 and CRC 1.
     * For example, encryption alone gives 2 and all three give 7, the last slot of counts.
     */
    private int getNumber(boolean isCompressed, boolean isEncryption, boolean isCRC){
        int num = 0;
        if(isCompressed){
            num = num + 1 * 4;
        }
        if(isEncryption){
            num = num + 1 * 2;
        }
        if(isCRC){
            num = num + 1 * 1;
        }
        return num;
    }
    
    /**
     * Eight slots, one per combination of the three header flags; they are printed once endCount
     * reaches 100.
     */
    private int[] counts = new int[8];
    
    private int endCount = 0;
    

    @Override
    protected void handleOthers(SegPackage pkg, TCPServer server,
            SocketSession session) {
        Head head = pkg.getHead();
        byte[] realBody = pkg.getRealBody();
        if(head.getMessageId() == 123){
            byte[] data = pkg.getRealBody();
            String info = new String(data);
            if("download".equals(info)){
                // Sends 200,000 "send data" packets with id 1233 on this session, then a final
                // "send over" packet; the return skips the log line below.
                int count = 200 * 1000;
                for (int i = 0; i < count; i++) {
                    session.sendPackage(false, false, false, (short)1233, SegPackageUtil.getSerialNumber(), "send data".getBytes());
                }
                session.sendPackage(false, false, false, (short)1233, SegPackageUtil.getSerialNumber(), "send over".getBytes());
                return;
            }
            System.out.println("cmd 123, info:"+info);
        }else if(head.getMessageId() == 1234){
            byte[] bs = pkg.getRealBody();
            System.out.println("receive:"+new String(bs)+ "[en:"+head.isEncryption()+", comp:"+head.isCompressed()+", crc:"+head.isCRC()+"]");
        }else if(head.getMessageId() == 10010){
            String info = new String(realBody);
            if("hello".equals(info)){
                boolean isCompressed = head.isCompressed();
                boolean isEncryption = head.isEncryption();
                boolean isCRC = head.isCRC();
                int index = getNumber(isCompressed, isEncryption, isCRC);
                // Counts a "hello" packet in the slot for its flag combination; any other text is
                // only logged.
                counts[index] = counts[index]+1;
            }else{
                System.out.println("received:"+info);
            }
        }else if(head.getMessageId() == 10011){
            // Only the hundredth end message prints the tallies; every other end message just
            // advances the counter.
            endCount++;
            if(endCount == 100){
                for (int i = 0; i < counts.length; i++) {
                    System.out.println("counts["+i+"]:"+counts[i]);
                }
            }
        }else if(head.getMessageId() == 10012){
            byte[] body = pkg.getRealBody();
            System.out.println("--------10012---------:"+body);
            // The body starts with 15 bytes: one byte at 0, a short at 1, an int text length at 3
            // and a long at 7. Bodies shorter than that are ignored.
            if(body == null || body.length < 15){
                return;
            }
            byte v1 = body[0];
            short v2 = Util.getShort(body, 1);
            int v3 = Util.getInt(body, 3);
            long v4 = Util.getLong(body, 7);
            System.out.println("v1:"+v1);
            System.out.println("v2:"+v2);
            System.out.println("v3:"+v3);
            System.out.println("v4:"+v4);
            // Rejects a negative length or one that runs past the body end. With 30 bytes, up to
            // 15 bytes of text after offset 15 are accepted.
            if(v3 < 0 || v3 > body.length - 15){
                return;
            }
            String v5 = null;
            try {
                v5 = new String(body, 15, v3, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.out.println("v5:"+v5);
        }else if(head.getMessageId() == 10123){
            // Relays the body as message 10124 to logged sessions, passing null as the last
            // argument, where the disconnect notice passes the departing session.
            server.broadcastPackageToLogged(false, false, false, (short)10124, SegPackageUtil.getSerialNumber(), realBody, null);
        }
    }
    
    @Override
    public void clientConnected(TCPServer server, SocketSession session) {
        // Prints the server's connection count as each client connects.
        System.out.println("connected["+server.getConnectionCount()+"]");
    }
    @Override
    public void clientDisconnected(TCPServer server, SocketSession session) {
        System.out.println("disconnected["+server.getConnectionCount()+"]");
        // Notifies logged sessions with message 12321 and body "logout", passing the departing
        // session as the last argument.
        server.broadcastPackageToLogged(false, false, false, (short)12321, SegPackageUtil.getSerialNumber(), "logout".getBytes(), session);
    }
    
    @Override
    public void exceptionCaught(Throwable e){
        e.printStackTrace();
    }

}
