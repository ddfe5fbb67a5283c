/*
 * Runs posted Runnables on one dedicated thread that polls a queue every 5 ms. Each post wraps the
 * Runnable in a TimedTask stamped with the post time. Each pass runs and removes the tasks whose
 * delay has passed, in queue order, and removeTask cancels matching tasks by identity. The thread
 * starts as soon as the object is constructed.
 */
package com.cyritro.transport;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

final class WorkerThread
{

    private static final class TimedTask
    {
        private final Runnable runnable;
        private final long scheduledAt;
        private final long delayMs;
        private boolean cancelled;

        public TimedTask(Runnable r, long time, long delay)
        {
            this.runnable = r;
            this.scheduledAt = time;
            this.delayMs = delay;
        }

        public final void runIfActive()
        {
            if (!cancelled)
            {
                runnable.run();
            }
        }

        public final void cancel()
        {
            // runIfActive also checks this flag, which covers a task that the worker has already
            // taken off the queue but not yet run.
            this.cancelled = true;
        }

        public final boolean isDue(long currentTime)
        {
            // The comparison is strictly greater, so even a zero delay waits for the clock to
            // advance. A task posted at t=1000 runs on the first pass at t=1001 or later, and
            // postDelayed(r, 25) at t=1000 runs at 1026 or later. Cancelled tasks count as due, so
            // the loop drops them without running them.
            return cancelled || currentTime - scheduledAt > delayMs;
        }
    }


    private final class Worker implements Runnable
    {
        @Override public final void run()
        {
            while (running)
            {
                if (!tasks.isEmpty())
                {
                    long time = System.currentTimeMillis();
                    // The queue's iterator is weakly consistent, so posts from other threads
                    // during a pass do not throw; such tasks run in this pass or the next.
                    Iterator<TimedTask> taskIterator = tasks.iterator();
                    while (taskIterator.hasNext())
                    {
                        TimedTask task = taskIterator.next();
                        if (task.isDue(time))
                        {
                            // Removed before running, so a task that reposts itself, as
                            // SocketTicker's loop does, adds a new entry instead of being run
                            // again from the old one.
                            taskIterator.remove();
                            task.runIfActive();
                        }
                    }
                }
                try
                {
                    // Tasks can therefore start up to about 5 ms late, plus the time spent running
                    // earlier tasks in the same pass.
                    Thread.sleep(5);
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    private final LinkedBlockingQueue<TimedTask> tasks = new LinkedBlockingQueue<>();
    private Thread thread;
    private boolean running = true;

    /* package */ WorkerThread(String name)
    {
        // A null or empty name leaves the thread with its default name.
        thread = TextUtils.isEmpty(name) ? new Thread(new Worker()) : new Thread(new Worker(), name);
        thread.start();
    }

    /* package */ WorkerThread()
    {
        this(null);
    }

    public final void post(Runnable r)
    {
        tasks.add(new TimedTask(r, System.currentTimeMillis(), 0));
    }

    public final void postDelayed(Runnable r, long delay)
    {
        tasks.add(new TimedTask(r, System.currentTimeMillis(), delay));
    }

    public final void removeTask(Runnable r)
    {
        TimedTask task;
        Iterator<TimedTask> taskIterator = tasks.iterator();
        while (taskIterator.hasNext())
        {
            task = taskIterator.next();
            // Identity comparison: only the same Runnable instance matches, and every queued entry
            // for it is cancelled and removed.
            if (task.runnable == r)
            {
                task.cancel();
                taskIterator.remove();
            }
        }
    }

    public final Thread getThread()
    {
        return thread;
    }
}
