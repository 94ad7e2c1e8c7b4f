/*
 * Demo UDP handler that dispatches on message id. Message 7 pushes a fixed payload to a configured
 * address, 8 and 9 measure a burst of packets and report its count and duration, and 10123 decodes
 * a DemoBuff.Person body, logs it and echoes it back. The timing fields first, last and count
 * persist between packets on the handler instance, so a burst runs until message 9 resets them.
 */
package org.galrizo.lib.test.server.netty.udp;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.handler.BaseUDPServerHandler;
import org.galrizo.lib.test.buff.DemoBuff;
import org.galrizo.lib.util.SegPackageUtil;

public class UDPHandler extends BaseUDPServerHandler {
    /**
     * Zero means no packet 8 has arrived since the last reset. first holds the arrival time of the
     * first such packet and last the time of the latest.
     */
    private long first = 0;
    private long last = 0;
    @Override
    protected void handleOthers(SegPackage pkg, UDPServer server,
            SocketSession session) throws Exception {
        Head head = pkg.getHead();
        if(head.getMessageId() == 7){
            // Message 7 sends a fixed payload to the notify.ip address instead of replying to the
            // sender.
            SocketAddress address = new InetSocketAddress(System.getProperty("notify.ip", "203.0.113.255"), 7788);
            server.send("abc_123".getBytes(), address);
        }else if(head.getMessageId() == 8){
            // Only the first packet of a burst sets the start time, so last minus first spans from
            // the first to the latest packet 8.
            if(first == 0){
                first = System.currentTimeMillis();
            }
            last = System.currentTimeMillis();
            count++;
            // Replies with message 123 carrying the sender's address as text, always with sequence
            // number 100.
            session.sendPackage(false, false, false, (short)123, 100, session.getRemoteAddress().toString().getBytes());
        }else if(head.getMessageId() == 9){
            // Reports and then clears the burst figures, so the next packet 8 starts a new
            // measurement. For example, packets at 1000, 1040 and 1100 ms print count 3 and time
            // 100.
            System.out.println("count:"+count+", time: "+(last - first));
            session.sendPackage(false, false, false, (short)321, 100, session.getRemoteAddress().toString().getBytes());
            first=0;
            last=0;
            count=0;
        }else if(head.getMessageId() == 10123){
            byte[] realBody = pkg.getRealBody();
            DemoBuff.Person person = DemoBuff.Person.parseFrom(realBody);
            String name = person.getName();
            int id = person.getId();
            String email = person.getEmail();
            List<DemoBuff.Person.PhoneNumber> phones = person.getPhoneList();
            System.out.println("name:"+name);
            System.out.println("id:"+id);
            System.out.println("email:"+email);
            System.out.println("phones:"+phones.size());
            for (int i = 0; i < phones.size(); i++) {
                DemoBuff.Person.PhoneNumber phone = phones.get(i);
                System.out.println("phones["+i+"]:"+phone.getNumber()+"("+phone.getType().toString()+")");
            }
            System.out.println();
            // Echoes the original body bytes as message 10124, not a re-encoding of the parsed
            // person.
            session.sendPackage(false, false, false, (short)10124, SegPackageUtil.getSerialNumber(), realBody);
        }
    }
    private int count = 0;

    /**
     * Formats the packet's header flags, ids, sequence number and length into one block and prints
     * it.
     */
    public void showMessage(SegPackage pkg) {
        Head head = pkg.getHead();
        StringBuilder builder = new StringBuilder();
        builder.append("UDP message, messageId:").append(head.getMessageId()).append("\n");
        builder.append("isEncryption:").append(head.isEncryption()).append("\n");
        builder.append("isCompressed:").append(head.isCompressed()).append("\n");
        builder.append("isCRC:").append(head.isCRC()).append("\n");
        builder.append("getMessageId:").append(head.getMessageId()).append("\n");
        builder.append("getAppId:").append(head.getAppId()).append("\n");
        builder.append("getSequenceNo:").append(head.getSequenceNo()).append("\n");
        builder.append("getLength:").append(head.getLength()).append("\n");
        System.out.println(builder);
    }

    @Override
    public void exceptionCaught(Throwable e){
        e.printStackTrace();
    }
}
