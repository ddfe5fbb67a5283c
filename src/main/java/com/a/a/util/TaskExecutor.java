package com.a.a.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class TaskExecutor
{

	private static final Set<Object>	keys			= new HashSet<Object>();
	private static final AtomicBoolean	ready			= new AtomicBoolean(false);
	private static ThreadPoolExecutor	executor;
	private static TaskExecutor			instance;
	private static Handler	mainHandler;

	private final AtomicInteger						corePoolSize;
	private final AtomicInteger						maxPoolSize;

	private TaskExecutor()
	{
		// E.g. 4 cores gives core size 5 and max size 11.
		int int_cores = CpuInfo.getCoreCount();

		corePoolSize = new AtomicInteger(int_cores+1);
		maxPoolSize = new AtomicInteger((corePoolSize.get()*2)+1);

		createExecutor(corePoolSize.get(), maxPoolSize.get());

		ready.set(true);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	private void createExecutor(int corePoolSize, int maxPoolSize)
	{
		// With an unbounded queue the pool never grows past the core size; extra tasks wait in the
		// deque.
		executor =
			new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

		// Idle core threads are kept; the 30 s keep-alive applies only to threads above the core
		// size.
		executor.allowCoreThreadTimeOut(false);
		ready.set(true);
	}

	/**
	 * Will return the local instance of the task executor, and create it if it doesn't exist.
	 * 
	 * @param prestartCoreThreads
	 *            Whether to prestart all core threads when the executor is created
	 */
	public static synchronized TaskExecutor getInstance(boolean prestartCoreThreads)
	{
		if(instance == null)
		{
			instance = new TaskExecutor();

			// Honoured only on the first call, when the executor is built.
			if(prestartCoreThreads)
			{
				executor.prestartAllCoreThreads();
			}
		}
		else
		{
			// Later calls resize to cores+1 and cores*2+1 if the stored sizes differ, e.g. 5 and 9
			// for 4 cores.
			int int_cores = CpuInfo.getCoreCount();

			if(instance.corePoolSize.get() != (int_cores+1) || instance.maxPoolSize.get() != (int_cores*2)+1)
			{
				instance.resize(int_cores+1, (int_cores*2)+1);
			}
		}

		return (instance);
	}

	private void ensureExecutor()
	{
		if(!ready.get())
		{
			createExecutor(corePoolSize.get(), maxPoolSize.get());
		}
	}

	/**
	 * Execute a runnable task on the ThreadPoolExecutor.
	 */
	public final void execute(Runnable task)
	{
		ensureExecutor();
		executor.execute(task);
	}

	/**
	 * Changes the core and max pool size of the internal pool executor
	 */
	protected final void resize(int corePoolSize, int maxPoolSize)
	{
		// The counters are updated first so the next getInstance compares against the new sizes.
		this.corePoolSize.set(corePoolSize);
		this.maxPoolSize.set(maxPoolSize);
		this.executor.setCorePoolSize(corePoolSize);
		this.executor.setMaximumPoolSize(maxPoolSize);
	}

	public static void executeInBackground(final Runnable runnable) {
		// Runs on AsyncTask's default executor, not this pool, so no instance is needed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				runnable.run();
				return null;
			}

			;

		}.execute();
	}

	/**
	 * Get the handler for main thread to be used to post runnables to be executed in the main thread
	 */
	public static Handler getMainHandler() {
		// Also created lazily, so callers may use it before getInstance.
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
