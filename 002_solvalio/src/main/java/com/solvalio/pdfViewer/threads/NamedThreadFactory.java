/*
 * Creates the threads of a pool, each a daemon at the priority given and named after the pool with
 * a running number, so threads of the same pool can be told apart.
 */
package com.solvalio.pdfViewer.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after their pool ("thumbnails-1", "thumbnails-2", ...) at a given
 * priority, so background work neither keeps the program alive nor competes with the UI.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final int priority;
	/**
	 * incrementAndGet makes the numbering start at 1 and stay unique when several threads call
	 * newThread at once.
	 */
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, name + '-' + count.incrementAndGet());
		thread.setDaemon(true);
		thread.setPriority(priority);
		return thread;
	}
}
