package com.a.a.host;

import android.os.Bundle;

/**
 * onCreate follows onManagerCreate. onDestroy precedes the activity's super.onDestroy.
 */
public interface LifecycleListener {
	void onCreate(Bundle savedInstanceState);
	void onDestroy();
}
