/*
 * Keeps the live sessions in a concurrent map keyed by their connection object, and sends one
 * package or raw bytes to many of them. A daemon timer started in the constructor scans the map
 * every second. It calls close on each session whose last activity is older than that session's
 * own keep-alive time, but it does not remove the map entry itself. The broadcast methods walk the
 * same map, so they can run alongside adds, removes and the timer.
 */
package org.galrizo.lib.net.server.tcp;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对话管理: 连接到对话的映射、广播, 以及关闭超过保持时间无数据交互的对话
 * 
 */
public class SessionManager {

	/** 检查空闲对话的间隔 */
	private static final long CHECK_INTERVAL = 1000;

	/**
	 * ConcurrentHashMap lets the timer thread, I/O threads and broadcasters iterate and change the
	 * map at the same time without ConcurrentModificationException; it rejects null keys and
	 * values.
	 */
	private Map<Object, SocketSession> socketSessionMap = new ConcurrentHashMap<>();

	public SessionManager() {
		// Daemon thread, so this timer never keeps the JVM alive; each SessionManager instance
		// starts its own timer thread.
		Timer timer = new Timer("session-keep-alive-check", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				closeIdleSessions();
			}
		}, CHECK_INTERVAL, CHECK_INTERVAL);
	}

	public void addSession(Object connection, SocketSession session) {
		socketSessionMap.put(connection, session);
	}

	public SocketSession getSession(Object connection) {
		return socketSessionMap.get(connection);
	}

	public SocketSession removeSession(Object connection) {
		return socketSessionMap.remove(connection);
	}

	public Map<Object, SocketSession> getSocketSessionMap() {
		return socketSessionMap;
	}

	private void closeIdleSessions() {
		long now = System.currentTimeMillis();
		for (SocketSession session : socketSessionMap.values()) {
			// Example: with a last activity at 0 and a 300000 ms keep-alive, the session is closed
			// once now exceeds 300000; exactly equal does not close.
			if (now - session.getLastActiveTime() > session.getMaxKeepAliveTime()) {
				session.close();
			}
		}
	}

	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData,
			SocketSession exceptSession) {
		for (SocketSession session : socketSessionMap.values()) {
			// Identity comparison; a null exceptSession excludes nobody.
			if (session != exceptSession) {
				session.sendPackage(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData);
			}
		}
	}

	public void broadcastPackageToLogged(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber,
			byte[] bodyData, SocketSession exceptSession) {
		for (SocketSession session : socketSessionMap.values()) {
			if (session != exceptSession && session.isLogin()) {
				session.sendPackage(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData);
			}
		}
	}

	public void broadcastPackage(boolean isCompressed, boolean isEncrypt, boolean isCRC, short messageId, int serialNumber, byte[] bodyData,
			BroadcastFilter filter) {
		for (SocketSession session : socketSessionMap.values()) {
			// The filter alone decides here; there is no except-session or login check.
			if (filter.accept(session)) {
				session.sendPackage(isCompressed, isEncrypt, isCRC, messageId, serialNumber, bodyData);
			}
		}
	}

	public void broadcastData(byte[] data, SocketSession exceptSession) {
		for (SocketSession session : socketSessionMap.values()) {
			if (session != exceptSession) {
				session.sendData(data);
			}
		}
	}

	public void broadcastDataToLogged(byte[] data, SocketSession exceptSession) {
		for (SocketSession session : socketSessionMap.values()) {
			if (session != exceptSession && session.isLogin()) {
				session.sendData(data);
			}
		}
	}
}
