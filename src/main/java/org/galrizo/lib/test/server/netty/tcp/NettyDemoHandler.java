/*
 * Demo TCP handler for the Netty server that checks logins against system properties and
 * dispatches every other packet by message id. A download request streams many packets back, 10010
 * and 10011 tally header flag combinations and later print them, 10012 decodes a fixed binary
 * layout, and 10123 is relayed to logged sessions. The tally array and end counter are shared by
 * every session this handler instance serves, so they are updated through synchronized methods.
 */
package org.galrizo.lib.test.server.netty.tcp;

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

public class NettyDemoHandler extends BaseTCPServerHandler {
    static int count = 0;
    /**
     * The username is checked before the password, so a wrong username reports the username
     * failure even when the password is also wrong. Each expected value comes from a system
     * property and falls back to a built-in default when that property is unset.
     */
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
     * Packs the three header flags into a bit index: compressed is 4, encryption is 2 and CRC is
     * 1, giving 0 to 7, which matches the eight slots of counts. For example, compressed and CRC
     * set with encryption clear gives 4 + 1 = 5.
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
     * Holds one tally per flag combination, indexed by getNumber. It is shared by all sessions,
     * which is why the increment is synchronized.
     */
    private int[] counts = new int[8];
    private synchronized void addCount(int index){
        counts[index] = counts[index] + 1;
    }
    private int endCount = 0;
    /**
     * Returns the incremented value under the same lock as the increment, so exactly one caller
     * sees any given number, including 100.
     */
    private synchronized int addEndCount(){
        endCount = endCount + 1;
        return endCount;
    }

    @Override
    protected void handleOthers(SegPackage pkg, TCPServer server,
            final SocketSession session) {
        final Head head = pkg.getHead();
        final byte[] realBody = pkg.getRealBody();
        if(head.getMessageId() == 123){
            byte[] data = pkg.getRealBody();
            String info = new String(data);
            if("download".equals(info)){
                // Streams 200,000 "send data" packets with id 1233, then one "send over" packet
                // that marks the end; the return skips the log line below.
                int count = 200 * 1000;
                for (int i = 0; i < count; i++) {
                    session.sendPackage(false, false, false, (short)1233, SegPackageUtil.getSerialNumber(), "send data".getBytes());
                }
                session.sendPackage(false, false, false, (short)1233, SegPackageUtil.getSerialNumber(), "send over".getBytes());
                return;
            }
            System.out.println("cmd 123, info:"+info);
        }else if(head.getMessageId() == 10010){
            String info = new String(realBody);
            if("hello".equals(info)){
                boolean isCompressed = head.isCompressed();
                boolean isEncryption = head.isEncryption();
                boolean isCRC = head.isCRC();
                int index = getNumber(isCompressed, isEncryption, isCRC);
                addCount(index);
            }else{
                System.out.println("received:"+info);
            }
        }else if(head.getMessageId() == 10011){
            // Counts end messages from any session. Only the caller that brings the total to
            // exactly 100 prints the tallies, so end messages after that print nothing.
            if(addEndCount() == 100){
                for (int i = 0; i < counts.length; i++) {
                    System.out.println("counts["+i+"]:"+counts[i]);
                }
            }
        }else if(head.getMessageId() == 10012){
            byte[] body = pkg.getRealBody();
            System.out.println("--------10012---------:"+body);
            // The layout is one byte at 0, a short at 1, an int length at 3 and a long at 7, 15
            // bytes in all, followed by the text; any shorter body is dropped.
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
            // The declared length must fit in the bytes after offset 15. For a 20-byte body, v3 of
            // 5 is decoded while 6, or any negative value, is dropped.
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
            // Relays the body unchanged as message 10124 to logged sessions, with a fresh serial
            // number.
            server.broadcastPackageToLogged(false, false, false, (short)10124, SegPackageUtil.getSerialNumber(), realBody, null);
        }else{
            System.out.println("message-Id:"+pkg.getHead().getMessageId());
        }
    }
    
    @Override
    public void exceptionCaught(Throwable e){
        e.printStackTrace();
    }

}
