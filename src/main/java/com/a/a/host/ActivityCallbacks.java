package com.a.a.host;

import android.os.Bundle;

/**
 * Must be implemented by any Activity passed to ActivityManager.
 */
public interface ActivityCallbacks {
	void onManagerCreate(Bundle savedInstameState);
	void onLayoutReady();
	ActivityManager getActivityManager();
}
