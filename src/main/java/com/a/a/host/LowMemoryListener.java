package com.a.a.host;

/**
 * Notified after super.onLowMemory, in unspecified order among listeners.
 */
public interface LowMemoryListener {
	void onLowMemory();
}
