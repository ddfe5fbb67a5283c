package com.a.a.host;

/**
 * Receives the same arrays the activity's callback was given.
 */
public interface PermissionListener {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
