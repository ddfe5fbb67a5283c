/*
 * Receives a tick from a timer along with a time delta.
 */
package com.cyritro.iot;

public interface TimerCallback {
    void onTick(long dt);
}
