/*
 * Keeps one shared thread pool, sized from the CPU core count, and a Handler on the main looper.
 * The bus uses the pool for background work and the Handler for work on the UI thread. The first
 * getInstance call builds the pool, and later calls reset its sizes from the current core count.
 * execute passes a Runnable to the pool, and setPoolSize keeps the atomic counters and the pool
 * sizes in step.
 */
package com.a.a.event;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;

import com.a.a.util.CpuInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(9)
final class BackgroundExecutor {

	private static ThreadPoolExecutor mExecutor;
	private static final AtomicBoolean ready = new AtomicBoolean(false);
	private static BackgroundExecutor instance;
	private final AtomicInteger mCorePoolSize;
	private final AtomicInteger mMaxPoolSize;
	private static Handler mainHandler;
	private static Set<Object> pendingTasks;

	private BackgroundExecutor() {
		int initialPoolSize = CpuInfo.getCoreCount();
		// The core size is the core count plus one, and the maximum is twice that plus one; with 4
		// cores these are 5 and 11.
		mCorePoolSize = new AtomicInteger(initialPoolSize+1);
		mMaxPoolSize = new AtomicInteger(mCorePoolSize.get()*2+1);

		createExecutor(mCorePoolSize.get(), mMaxPoolSize.get());

		ready.set(true);
		mainHandler = new Handler(Looper.getMainLooper());
		pendingTasks = new HashSet<Object>();
	}

	private void createExecutor(int poolSize, int maxPoolSize) {
		// Threads above the core size stop after 30 idle seconds, and core threads are kept alive.
		mExecutor = new ThreadPoolExecutor(poolSize,maxPoolSize, 30, TimeUnit.SECONDS, new LinkedBlockingDeque());
		mExecutor.allowCoreThreadTimeOut(false);
		ready.set(true);
	}

	public static BackgroundExecutor getInstance(final boolean prestart) {
		if(instance == null) {
			instance = new BackgroundExecutor();
			// Core threads are started at once only when the instance is first created; later
			// calls ignore prestart.
			if (prestart)
				mExecutor.prestartAllCoreThreads();
		} else {
			int initial = CpuInfo.getCoreCount();
			if (instance.mCorePoolSize.get() != initial + 1 || instance.mMaxPoolSize.get() != initial * 2 + 1)
				instance.setPoolSize(initial+1, initial*2+1);
		}
		return instance;
	}

	private void ensureExecutor() {
		if(!ready.get())
			createExecutor(mCorePoolSize.get(), mMaxPoolSize.get());
	}

	public final void execute(Runnable runnable) {
		ensureExecutor();
		mExecutor.execute(runnable);
	}

	public final void setPoolSize(int coreSize, int maxSize) {
		mCorePoolSize.set(coreSize);
		mMaxPoolSize.set(maxSize);
		mExecutor.setCorePoolSize(coreSize);
		mExecutor.setMaximumPoolSize(maxSize);
	}

	public static Handler getMainHandler() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}
}
