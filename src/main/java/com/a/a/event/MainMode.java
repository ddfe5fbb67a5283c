/*
 * Thread mode that makes the bus dispatch events through the main looper's Handler.
 */
package com.a.a.event;

public final class MainMode extends ThreadMode {
	
	@Override
	final Mode getMode() {
		return Mode.MAIN;
	}
}
