/*
 * Single-method hook that receives a Runnable to run; where and when it runs is up to the
 * implementation.
 */
package com.cyritro.iot.util;

public interface TaskRunner {
    void execute(Runnable runnable);
}
