package com.a.a.host;

import android.content.Intent;

/**
 * Called after the activity's super.onActivityResult, with its arguments unchanged.
 */
public interface ActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
