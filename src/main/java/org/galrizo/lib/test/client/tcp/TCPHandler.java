/*
 * Client-side TCP handler for the demo. After a successful login it sends a serialized Person
 * under message id 10123, and it prints any Person received under id 10124. For id 0x22 it decodes
 * a fixed binary layout field by field and prints the result. Any other message is only logged
 * with its id and a flag showing whether it equals the active-test acknowledgement id.
 */
package org.galrizo.lib.test.client.tcp;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.test.buff.DemoBuff;
import org.galrizo.lib.util.Util;

public class TCPHandler extends BaseClientHandler {
    @Override
    public void handleLoginAck(Client client, SegPackage pkg) throws Exception {
        super.handleLoginAck(client, pkg);
        LoginAckBuff.LoginAck loginack = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
        // On failure only the result code is printed and nothing is sent.
        if(loginack.getResult() == Constant.RESULT_SUCCESS){
            System.out.println("login ok");
            
            DemoBuff.Person.Builder builder = DemoBuff.Person.newBuilder();
            builder.setName("java");
            builder.setId(123);
            builder.setEmail("demo@mail.example");
            builder.addPhone(DemoBuff.Person.PhoneNumber.newBuilder().setNumber("10000000001").setType(DemoBuff.Person.PhoneType.MOBILE));
            builder.addPhone(DemoBuff.Person.PhoneNumber.newBuilder().setNumber("10000000002").setType(DemoBuff.Person.PhoneType.HOME));
            byte[] data = builder.build().toByteArray();
            client.sendPackage((short) 10123, data);
        }else{
            System.out.println("login fail:" + loginack.getResult());
        }
    }

    @Override
    protected void handleOthers(Client client, SegPackage pkg) throws Exception {
        Head head = pkg.getHead();
        // The return keeps a 10124 Person from also going through the generic logging below.
        if (head.getMessageId() == 10124) {
            DemoBuff.Person receivePerson = DemoBuff.Person.parseFrom(pkg.getRealBody());
            System.out.println("name:" + receivePerson.getName());
            System.out.println("id:" + receivePerson.getId());
            System.out.println("email:" + receivePerson.getEmail());
            List<DemoBuff.Person.PhoneNumber> list = receivePerson.getPhoneList();
            System.out.println("phones:" + list.size());
            for (int i = 0; i < list.size(); i++) {
                DemoBuff.Person.PhoneNumber phone = list.get(i);
                System.out.println("phones[" + i + "]" + phone.getNumber() + "(" + phone.getType() + ")");
            }
            System.out.println();
            return;
        }
        
        short mid = head.getMessageId();
        System.out.println("receive package:" + mid + ", e:" + (mid == Constant.MESSAGE_ID_ACTIVETEST_ACK));
        // Layout read below: bytes 0-3 sn, 4-14 an 11-character call string in the platform
        // charset, 24-25 code, 26-32 a 7-byte BCD time, 33-34 content length, and 35 onward the
        // content; bytes 15-23 are not read. A body shorter than 33 bytes makes the arraycopy
        // throw.
        if(mid == 0x22){ //34
            byte[] b = pkg.getRealBody();
            System.out.println("realBody:" + Util.getBytesString(b));
            
            // P0
            int sn = Util.getInt(b);
            
            // P1
            String call = new String(b, 4, 11);
            
            // P2
            short code = Util.getShort(b, 24);
            
            // P3
            byte[] temp = new byte[7];
            System.arraycopy(b, 26, temp, 0, 7);
            String time = Util.bcd2str(temp);
            
            // P4
            short len = Util.getShort(b, 33);
            // 内容从第35字节开始
            int offset = 35;
            String str = null;
            // The declared length must equal the bytes actually left after offset 35; for example,
            // a 45-byte body needs len 10. On a mismatch both values go to stderr and the content
            // prints as null.
            if(len != b.length - offset){
                System.err.println("len:" + len + ", len1:" + (b.length - offset));
            }else{
                try {
                    str = new String(b, offset, len, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("sn:"+ sn + ", call:" + call + ", code:" + code + ", time:" + time + ", time1:" + Util.getBytesString(b, 26, 7)  + ", content:" + str+ ", isEncryption:" + pkg.getHead().isEncryption()+ ", isCom:" + pkg.getHead().isCompressed());
        }
    }

    @Override
    public void exceptionCaught(Throwable e) {
        e.printStackTrace();
    }
}
