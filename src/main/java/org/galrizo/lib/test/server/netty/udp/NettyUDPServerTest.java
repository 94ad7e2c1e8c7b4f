/*
 * Starts a Netty-backed UDP server on a fixed port, attaching UDPHandler before calling
 * startService.
 */
package org.galrizo.lib.test.server.netty.udp;

import org.galrizo.lib.net.server.udp.UDPServer;
import org.galrizo.lib.net.server.udp.netty.NettyUDPServer;

public class NettyUDPServerTest {

    public static void main(String[] args) {
        int port = 9527;
        UDPServer server = new NettyUDPServer(port);
        UDPHandler handler = new UDPHandler();
        server.setHandler(handler);
        server.startService();
        
    }

}
