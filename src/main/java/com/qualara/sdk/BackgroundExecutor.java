/*
 * Holds a single shared cached thread pool, which starts threads as needed and reuses idle ones.
 * Each thread is named "RhythmSDK-background" and is a daemon. The private constructor makes
 * instance the only executor.
 */
package com.qualara.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's network work off the UI thread, on daemon threads.
 */
public final class BackgroundExecutor {
	public static final BackgroundExecutor instance = new BackgroundExecutor();

	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "RhythmSDK-background");
			// Daemon threads do not keep the process's JVM alive while work is pending.
			thread.setDaemon(true);
			return thread;
		}
	});

	private BackgroundExecutor() {
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
