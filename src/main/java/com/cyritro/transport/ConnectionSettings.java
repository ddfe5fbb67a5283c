/*
 * Mutable settings holder filled through setters; only mode and value can be read back, and the
 * other fields are written but never read within the class.
 */
package com.cyritro.transport;

import com.cyritro.units.UpdateStage;

public class ConnectionSettings {

    private String name;
    private long timeout;
    private long interval;
    private long delay;
    private long window;
    private long retries;
    private boolean enabled;
    private long period;
    private UpdateStage mode;
    private long value;


    public void setName(String name) {
        this.name = name;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setWindow(long window) {
        this.window = window;
    }

    public void setRetries(long retries) {
        this.retries = retries;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public UpdateStage getMode() {
        return mode;
    }

    /**
     * The long is narrowed to int before the lookup, keeping only the low 32 bits, so 4294967297
     * maps as 1; mode stays null until this is called.
     */
    public void setMode(long mode) {
        this.mode = UpdateStage.fromCode((int) mode);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
