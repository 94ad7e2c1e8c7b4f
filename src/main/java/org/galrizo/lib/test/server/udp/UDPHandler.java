/*
 * Answers UDP segment packages by message id for ids the base handler leaves to handleOthers, and
 * logs each active-test package after the base class has handled it. Ids 8 and 9 work as a pair
 * over shared counter state: each 8 adds to a count and records the first and latest arrival
 * times, and a 9 prints the count and elapsed span, replies, then clears that state. Id 10123
 * decodes the body as a DemoBuff Person, prints its fields and echoes the body back as id 10124.
 */
package org.galrizo.lib.test.server.udp;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.galrizo.lib.net.data.Head;
import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.udp.SocketSession;
import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.handler.BaseUDPServerHandler;
import org.galrizo.lib.test.buff.DemoBuff;
import org.galrizo.lib.util.SegPackageUtil;

public class UDPHandler extends BaseUDPServerHandler {

	@Override
	protected void handleOthers(SegPackage seg, UDPServer server, SocketSession session) throws Exception {
		Head head = seg.getHead();
		if(head.getMessageId() == 7){
			// Id 7 sends a fixed payload to port 7788 of the notify.ip address, not back to the
			// requesting session.
			SocketAddress address = new InetSocketAddress(System.getProperty("notify.ip", "203.0.113.255"), 7788);
			server.send("abc_123".getBytes(), address);
		}else if(head.getMessageId() == 8){
			addCount();
			// Replies with id 123 and the sender's address text as body; 100 fills the slot that
			// the 10124 reply takes from SegPackageUtil.getSerialNumber().
			session.sendPackage(false, false, false, (short)123, 100, session.getRemoteAddress().toString().getBytes());
		}else if(head.getMessageId() == 9){
			// Time is the span between the first and latest id 8 since the last reset: 8s at 1000
			// and 1500 ms print "count:2, time: 500", and a single 8 prints 0.
			System.out.println("count:" + count + ", time: " + (last - first));
			session.sendPackage(false, false, false, (short)321, 100, session.getRemoteAddress().toString().getBytes());
			// Clearing after the reply makes the next id 8 start a new batch, since addCount only
			// sets first while it is 0.
			resetCount();
		}else if(head.getMessageId() == 10123){
			byte[] body = seg.getRealBody();
			DemoBuff.Person p = DemoBuff.Person.parseFrom(body);
			String name = p.getName();
			int id = p.getId();
			String email = p.getEmail();
			List<DemoBuff.Person.PhoneNumber> phones = p.getPhoneList();
			System.out.println("name:" + name);
			System.out.println("id:" + id);
			System.out.println("email:" + email);
			System.out.println("phones:" + phones.size());
			for(int i=0;i<phones.size();i++){
				DemoBuff.Person.PhoneNumber item = phones.get(i);
				System.out.println("phones[" + i + "]:" + item.getNumber() + "(" + item.getType().toString() + ")");
			}
			System.out.println();
			
			// The reply carries the original body bytes, not a re-encoding of p.
			session.sendPackage(false, false, false, (short)10124, SegPackageUtil.getSerialNumber(), body);
		}
	}

	
	private long first=0L;
	private long last=0L;
	private synchronized void addCount(){
		// A first of 0 marks an empty batch, so only the first call after a reset stamps it.
		if(first == 0L){
			first = System.currentTimeMillis();
		}
		last = System.currentTimeMillis();
		count++;
	}
	
	private synchronized void resetCount(){
		first = 0L;
		last = 0L;
		count=0;
	}
	
	private int count=0;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
	protected void handleActiveTest(SegPackage seg, UDPServer server, SocketSession session) throws Exception {
		// The base handling runs before the timestamp is logged.
		super.handleActiveTest(seg, server, session);
		System.out.println("server received activeTest[" + sdf.format(new Date()) + "]");
	}

	
	
	
}
