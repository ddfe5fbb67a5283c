package com.a.a.host;

import android.content.Intent;
import android.os.Bundle;

/**
 * No-op base for the listener interfaces, so subclasses override only what they need. It does not
 * implement SaveStateListener.
 */
public class EmptyListener implements ActivityResultListener, LifecycleListener, LowMemoryListener, NewIntentListener, PermissionListener, ResumePauseListener, StopStartListener {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	@Override
	public void onCreate(Bundle savedInstanceState) { }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
	@Override
	public void onNewIntent(Intent intent) { }
	@Override
	public void onStart() { }
	@Override
	public void onDestroy() { }
	@Override
	public void onStop() { }
	@Override
	public void onResume() { }
	@Override
	public void onPause() { }
	@Override
	public void onLowMemory() { }
}
