/*
 * Starts a Netty-backed TCP server on a fixed port with NettyDemoHandler attached; the handler is
 * set before startService is called.
 */
package org.galrizo.lib.test.server.netty.tcp;

import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.net.server.tcp.handler.TCPServerHandler;
import org.galrizo.lib.net.server.tcp.netty.NettyTCPServer;

public class NettyServerTest {
    public static void main(String[] args) {
        int port = 9527;
        TCPServer server = new NettyTCPServer(port);
        TCPServerHandler handler = new NettyDemoHandler();
        server.setHandler(handler);
        server.startService();
        
    }
}
