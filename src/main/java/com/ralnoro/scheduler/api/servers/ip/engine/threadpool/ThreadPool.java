package com.ralnoro.scheduler.api.servers.ip.engine.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of daemon threads for work that must not hold up the caller.
 */
public class ThreadPool {
	private static final ThreadPool sInstance = new ThreadPool();

	private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "scheduler-pool");
		t.setDaemon(true);
		return t;
	});

	public static ThreadPool instance() {
		return sInstance;
	}

	public void executeAsynchronously(Runnable task) {
		mExecutor.execute(task);
	}
}
