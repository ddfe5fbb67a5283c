package com.a.a.host;

/**
 * Notified after super.onStart or super.onStop returns.
 */
public interface StopStartListener {
	void onStart();
	void onStop();
}
