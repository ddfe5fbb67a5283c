/*
 * Provides one process-wide tick loop and connect queue for Wi-Fi sockets, each on its own
 * WorkerThread. A self-rescheduling task on the update thread calls every registered
 * UpdateListener with the current time. It then posts itself again intervalMs later, 25 ms by
 * default. Listeners are added by posting to that same thread, so the listener set is only read
 * and changed there.
 */
package com.cyritro.transport;

import java.util.HashSet;
import java.util.Set;

final class SocketTicker
{

    interface UpdateListener
    {
        void onTick(long tick);
    }

    private SocketTicker()
    {
        // Field initializers run before this body, so updateThread already exists here even though
        // it is declared further down.
        final Runnable rootTask = new Runnable()
        {
            @Override public final void run()
            {
                if (running)
                {
                    lastTimeMillis = System.currentTimeMillis();
                    for (UpdateListener listener : listeners)
                    {
                        listener.onTick(lastTimeMillis);
                    }
                }
                // Reposted on every run, and it reads intervalMs each time, so setInterval takes
                // effect from the next cycle.
                updateThread.postDelayed(this, intervalMs);
            }
        };
        updateThread.post(rootTask);
    }

    private static final class InstanceHolder
    {
        /**
         * The holder class delays construction, and so the start of both threads, until the first
         * getInstance call.
         */
        private static final SocketTicker INSTANCE = new SocketTicker();
    }

    static SocketTicker getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private int intervalMs = 25;
    private long lastTimeMillis;
    private final Set<UpdateListener> listeners = new HashSet<>(0);
    private final WorkerThread connectThread = new WorkerThread("Wifi Socket Connect Thread");
    private final WorkerThread updateThread = new WorkerThread("Wifi Socket Update Thread");
    private boolean running = true;

    public final void setInterval(long milliseconds)
    {
        intervalMs = (int) milliseconds;
    }

    public final void postConnect(Runnable r)
    {
        connectThread.post(r);
    }

    public final void removeConnect(Runnable r)
    {
        connectThread.removeTask(r);
    }

    public final void postUpdate(Runnable r)
    {
        updateThread.post(r);
    }

    public final void addListener(final UpdateListener listener)
    {
        updateThread.post(new Runnable()
        {
            @Override public void run()
            {
                listeners.add(listener);
            }
        });
    }

}
