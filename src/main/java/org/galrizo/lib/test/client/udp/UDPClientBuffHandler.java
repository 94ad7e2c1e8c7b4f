/*
 * UDP counterpart of the TCP Person demo: once login succeeds it sends a Person named java[UDP]
 * under message id 10123, and it prints any Person coming back under id 10124. Every incoming
 * non-login message has its id printed first, and only 10124 is decoded further.
 */
package org.galrizo.lib.test.client.udp;

import java.util.List;

import org.galrizo.lib.buff.LoginAckBuff;
import org.galrizo.lib.net.Constant;
import org.galrizo.lib.net.client.Client;
import org.galrizo.lib.net.client.handler.BaseClientHandler;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.test.buff.DemoBuff;

public class UDPClientBuffHandler extends BaseClientHandler {

    @Override
    protected void handleOthers(Client client, SegPackage pkg) throws Exception {
        System.out.println("[UDPClientBuffHandler]receive:" + pkg.getHead().getMessageId());
        if(pkg.getHead().getMessageId() == 10124){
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
    }

    @Override
    protected void handleLoginAck(Client client, SegPackage pkg) throws Exception {
        // The base handler sees the acknowledgement before it is parsed again here; a failed login
        // prints nothing and sends nothing.
        super.handleLoginAck(client, pkg);

        LoginAckBuff.LoginAck loginack = LoginAckBuff.LoginAck.parseFrom(pkg.getRealBody());
        
        if (loginack.getResult() == Constant.RESULT_SUCCESS) {
            System.out.println("udp client login success!(buff test)");

            DemoBuff.Person.Builder builder = DemoBuff.Person.newBuilder();
            builder.setName("java[UDP]");
            builder.setId(123);
            builder.setEmail("demo@mail.example");
            builder.addPhone(DemoBuff.Person.PhoneNumber.newBuilder().setNumber("10000000001").setType(DemoBuff.Person.PhoneType.MOBILE));
            builder.addPhone(DemoBuff.Person.PhoneNumber.newBuilder().setNumber("10000000002").setType(DemoBuff.Person.PhoneType.HOME));
            // The Person is serialized with protobuf toByteArray and sent as the raw package body.
            byte[] data = builder.build().toByteArray();
            client.sendPackage((short) 10123, data);
        }
    }
}
