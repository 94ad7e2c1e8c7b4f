/*
 * Bounded queue whose offer blocks until space frees up, so an executor using it makes submitters
 * wait instead of rejecting tasks; if interrupted, offer restores the interrupt flag and returns
 * false.
 */
package org.galrizo.lib.net.server.udp.oio;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 工作队列: 队列满时, 线程池的offer等待空位, 而不是拒绝任务
 * 
 */
public class SegArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {

	private static final long serialVersionUID = 1L;

	public SegArrayBlockingQueue(int capacity) {
		super(capacity);
	}

	@Override
	public boolean offer(E e) {
		try {
			put(e);
			return true;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
