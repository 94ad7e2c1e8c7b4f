package org.galrizo.lib.net.client.tcp;

import java.nio.ByteBuffer;

import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.stream.BaseStreamAnalysor;
import org.galrizo.lib.stream.PackageHandler;
import org.galrizo.lib.stream.PackageMaker;
import org.galrizo.lib.stream.StreamAnalysor;

public class SegPackageMaker implements PackageMaker, PackageHandler {

	private StreamAnalysor analysor = new BaseStreamAnalysor(this);
	private TCPClient client;

	public SegPackageMaker(TCPClient client) {
		this.client = client;
	}

	@Override
	public void dealData(ByteBuffer buff, int len) throws Exception {
		analysor.handleStream(buff, len);
	}

	@Override
	public void packageReceived(byte[] pkg) {
		try {
			SegPackage segpkg = SegPackage.parse(pkg, client.getDESKey());
			/**
			 * <pre>
			 * handle package
			 * 
			 * if delegate some not slowly in handlePackage , than send back slowly by client.send(buff) ,
			 * may affect receive data
			 * for this , may handle package with a new thread
			 * 
			 * but if not use a new thread,while data not need to send back , than not affect...
			 * </pre>
			 */
			client.getHandler().handlePackage(client, segpkg);
		} catch (Throwable e) {
			client.getHandler().exceptionCaught(e);
		}
	}
}
