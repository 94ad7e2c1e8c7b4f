/*
 * Receives raw TCP bytes for one session and passes them to a BaseStreamAnalysor, which calls back
 * packageReceived with each complete package. Each package is decoded with the session's DES key
 * into a SegPackage and dispatched to the server's handler together with the server and session.
 */
package org.galrizo.lib.net.server.tcp.pkg;

import java.nio.ByteBuffer;

import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.stream.BaseStreamAnalysor;
import org.galrizo.lib.stream.PackageHandler;
import org.galrizo.lib.stream.PackageMaker;
import org.galrizo.lib.stream.StreamAnalysor;

public class SegPackageMaker implements PackageMaker, PackageHandler {
	/**
	 * The analysor is given this instance as its PackageHandler, so packageReceived runs from
	 * inside analysor.handleStream.
	 */
	private StreamAnalysor analysor = new BaseStreamAnalysor(this);
	private TCPServer server;
	private SocketSession session;

	public SegPackageMaker(TCPServer server, SocketSession session) {
		this.server = server;
		this.session = session;
	}

	@Override
	public void dealData(ByteBuffer buff, int len) throws Exception {
		analysor.handleStream(buff, len);
	}

	@Override
	public void packageReceived(byte[] pkg) {
		try {
			SegPackage segpkg = SegPackage.parse(pkg, session.getDESKey());
			server.getHandler().handlePackage(segpkg, server, session);
		} catch (Throwable e) {
			server.getHandler().exceptionCaught(e);
		}

	}

}
