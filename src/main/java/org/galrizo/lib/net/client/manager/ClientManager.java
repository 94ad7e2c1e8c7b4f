/*
 * Holds a shared list of clients and a daemon thread that calls timerTaskStart on each of them,
 * then sleeps runInterval (10000 ms) before the next pass. The list's own monitor guards
 * addClient, removeClient and each pass, so adding or removing a client waits until the current
 * pass ends. Being a daemon, the thread does not keep the JVM running.
 */
package org.galrizo.lib.net.client.manager;

import java.util.ArrayList;
import java.util.List;

import org.galrizo.lib.net.client.Client;

public class ClientManager {

	static {
		WorkThread thread = new WorkThread();
		thread.setDaemon(true);
		thread.start();
	}
	
	private static List<Client> asyList;

	private static boolean workFlag;

	private static long runInterval;

	static {
		asyList = new ArrayList<Client>();
		workFlag = true;
		runInterval = 10000;
	}

	/**
	 * A null client is logged and ignored; a client already in the list is not added twice.
	 */
	public static void addClient(Client client) {
		synchronized (asyList) {
			if (client == null) {
				System.err.println("add AsynchronousClientImpl is null");
				return;
			}
			if (asyList.contains(client))
				return;
			asyList.add(client);
		}
	}

	/**
	 * Removing a null client or one not in the list only logs a message.
	 */
	public static void removeClient(Client client) {
		synchronized (asyList) {
			if (client == null) {
				System.err.println("remove AsynchronousClientImpl is null");
				return;
			}
			if (!asyList.contains(client)) {
				System.err
						.println("not contains client when removeClient SynchronousClientImpl");
				return;
			}
			asyList.remove(client);
		}
	}

	private static class WorkThread extends Thread {
		public void run() {
			// The loop runs for as long as workFlag is true, repeating a pass and then sleeping
			// for runInterval.
			while (workFlag) {
				try {
					synchronized (asyList) {
						for (int i = 0; i < asyList.size(); i++) {
							Client client = asyList.get(i);
							// Errors are caught per client, so one failing timerTaskStart does not
							// skip the clients after it in the same pass.
							try {
								client.timerTaskStart();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
					// The sleep comes after the synchronized block ends, so the lock is not held
					// while the thread waits.
					sleep(runInterval);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

}
