/*
 * Thread mode that makes the bus run events on a background pool thread.
 */
package com.a.a.event;

public final class BackgroundMode extends ThreadMode {
	
	@Override
	final Mode getMode() {
		return Mode.THREAD;
	}
}
