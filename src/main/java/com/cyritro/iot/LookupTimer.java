package com.cyritro.iot;

/**
 * A very simple timer class for use in the SDK.
 * This class needs to be managed manually, or by the
 * IotCore class, so that it will be updated regularly.
 * This timer does not begin until the {@link #start()} method
 * is called.
 */
public class LookupTimer {

    /**
     * The callback for this timer instance.
     */
    private TimerCallback callback;

    /**
     * The interval at which the callback will be triggered.
     */
    private long interval;

    /**
     * Whether this {@link LookupTimer} is enabled.
     */
    private boolean enabled;

    /**
     * The amount of time that has elapsed since the callback was last fired.
     */
    long elapsed;

    /**
     * The remaining number of callbacks to fire before stopping.
     */
    private int remaining;


    /**
     * Create a new {@link LookupTimer} instance with a value
     * of 16ms for {@code interval}. You will need to use
     * the {@link #start()} method to begin the callbacks.
     */
    public LookupTimer(TimerCallback callback) {
        // With remaining at -1, the countdown in advance never reaches zero, so the timer runs
        // until stop.
        this.enabled = false;
        this.remaining = -1;
        this.interval = 16L;
        this.callback = callback;
        this.elapsed = 0L;
        // Registration here is what lets IotCore call advance. No callbacks fire until start.
        IotCore.getInstance().addClient(this);
    }

    public void start() {
        this.enabled = true;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void stop() {
        this.enabled = false;
    }

    public void reset() {
        // Fires the callback at once with the interval as its delta and a full interval elapsed
        // (Conduit.open reads it as its retry window), then restarts the period from zero.
        this.elapsed = interval;
        if (this.callback != null) callback.onTick(interval);
        this.elapsed = 0L;
    }

    boolean advance(long delta) {
        boolean done = false;
        // Time accumulates even while disabled, so the first advance after start fires if enough
        // time has already built up.
        elapsed += delta;
        if (this.enabled) {
            if (elapsed >= interval) done = true;
        }
        if (done) {
            // Resets to 0 rather than subtracting the interval, so overshoot is dropped. With
            // interval 16, an advance reaching 20 starts the next period at 0.
            elapsed = 0;
            if (remaining > 0) remaining--;
            if (remaining == 0) stop();
        }
        return done;
    }

    void notifyCallback(long delta) {
        if (callback != null) callback.onTick(delta);
    }
}
