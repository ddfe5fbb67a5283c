/*
 * When run, makes listener the bus's single main listener, or clears it if listener is null, and
 * logs which one happened.
 */
package com.a.a.event;

import com.a.a.util.Strings;

class MainListenerTask implements Runnable {
	
	EventHandler listener;
	EventBus bus;

	@Override
	public void run() {
		bus.mainListener = listener;
		if (listener != null) {
			bus.logger.logDebug(bus, Strings.concatToString("Main Listener ", listener.getClass().getSimpleName(), " registered."));
		} else {
			bus.logger.logDebug(bus, Strings.concatToString("Main Listener unregistered."));
		}
	}

}
