/*
 * Creates plain threads for a pool and sets each one to the lowest thread priority.
 */
package com.talvetra.library.threadpool.taskworker;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}

}
