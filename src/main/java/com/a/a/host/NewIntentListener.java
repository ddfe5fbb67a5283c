package com.a.a.host;

import android.content.Intent;

/**
 * Receives the intent after the activity's super.onNewIntent returns.
 */
public interface NewIntentListener {
	void onNewIntent(Intent newIntent);
}
