package com.a.a.host;

import android.os.Bundle;

/**
 * Both calls run before the activity's matching super call.
 */
public interface SaveStateListener {
	void onSave(Bundle outState);
	void onRestore(Bundle savedInstanceState);
}
