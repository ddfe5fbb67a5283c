/*
 * Tells the bus where to dispatch an event. The main and background modes are shared instances,
 * built on first request. CURRENT dispatches on the posting thread and bypasses the queue.
 */
package com.a.a.event;

public abstract class ThreadMode {

	private static MainMode mainMode;
	private static BackgroundMode backgroundMode;

	public static MainMode getMainMode() {
		if (mainMode == null)
			mainMode = new MainMode();
		return mainMode;
	}

	public static BackgroundMode getBackgroundMode() {
		if (backgroundMode == null)
			backgroundMode = new BackgroundMode();
		return backgroundMode;
	}

	abstract Mode getMode();

	enum Mode {
		MAIN,
		THREAD,
		CURRENT
	}

}
