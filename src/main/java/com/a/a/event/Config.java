/*
 * Bus settings; 40 events per second means the queue is polled every 25 ms.
 */
package com.a.a.event;

public class Config {
	public int eventsPerSecond = 40;
	public ThreadMode threadMode = ThreadMode.getMainMode();
	public boolean logging = false;
	public int maxExecutions = -1;
	public Long delayMillis = null;
}
