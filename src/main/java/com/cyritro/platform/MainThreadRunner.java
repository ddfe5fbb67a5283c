/*
 * Runs tasks on the Android main thread by posting them to a Handler bound to the main Looper.
 * execute returns immediately, and tasks run later in posting order.
 */
package com.cyritro.platform;

import android.os.Handler;
import android.os.Looper;

import com.cyritro.iot.util.TaskRunner;

public class MainThreadRunner implements TaskRunner
{
    private final Handler handler;

    public MainThreadRunner()
    {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable task)
    {
        handler.post(task);
    }
}
