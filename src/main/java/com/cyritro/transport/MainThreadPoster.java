/*
 * Runs posted Runnables either on the Android main looper or on a private WorkerThread, chosen
 * once in the constructor. Exactly one of handler and worker is set, and post uses whichever one
 * is present.
 */
package com.cyritro.transport;

import android.os.Handler;
import android.os.Looper;

final class MainThreadPoster
{
    private final Handler handler;
    private WorkerThread worker;

    /* package */ MainThreadPoster(boolean useWorker)
    {
        if (!useWorker)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        else
        {
            worker = new WorkerThread();
            handler = null;
        }
    }

    public void post(Runnable r)
    {
        if (handler != null)
        {
            handler.post(r);
        }
        else
        {
            worker.post(r);
        }
    }
}
