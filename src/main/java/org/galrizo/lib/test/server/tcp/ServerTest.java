/*
 * Starts an NIO TCP server on a fixed port with app id 999 and DemoHandler, then launches a
 * TestBroadcastThread against the same server. The app id and handler are set before startService,
 * and the broadcast thread starts only after that call.
 */
package org.galrizo.lib.test.server.tcp;

import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.net.server.tcp.handler.TCPServerHandler;
import org.galrizo.lib.net.server.tcp.nio.NIOTCPServer;
import org.galrizo.lib.test.TestBroadcastThread;

public class ServerTest {

    public static void main(String[] args) {
        int port = 9527;
        TCPServer server = new NIOTCPServer(port);
        server.setAppId(999);
        TCPServerHandler handler = new DemoHandler();
        server.setHandler(handler);
        server.startService();
        new TestBroadcastThread(server).start();
    }
}
