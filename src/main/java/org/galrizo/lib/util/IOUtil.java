/*
 * Null-tolerant close helpers for streams and sockets that swallow any Throwable, Errors included,
 * so cleanup code can call them unconditionally.
 */
package org.galrizo.lib.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * 静默关闭流和套接字, 忽略null和关闭时的异常
 * 
 */
public class IOUtil {

	public static void closeIS(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (Throwable e) {
		}
	}

	public static void closeOS(OutputStream os) {
		try {
			if (os != null)
				os.close();
		} catch (Throwable e) {
		}
	}

	public static void closeSocket(Socket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable e) {
		}
	}

	public static void closeSocket(DatagramSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable e) {
		}
	}
}
