package com.a.a.host;

import android.content.ComponentName;

/**
 * Called from ActivityManager's connection. onConnected is skipped when the binder yields null.
 */
public interface ServiceListener {
	void onDisconnected(ComponentName name);
	void onConnected(AalService service);
}
