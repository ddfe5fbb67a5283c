package com.a.a.host;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.a.a.util.ViewUtils;

/**
 * Forwards every lifecycle callback to its ActivityManager. Since this class implements
 * ActivityCallbacks, the manager's constructor check passes.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public abstract class AalActivity extends Activity implements ActivityCallbacks {
	private final ActivityManager activityManager;
	
	{
		// Runs before any constructor body. Resources are only read later, in dispatchCreate.
		activityManager = new ActivityManager(this);
	}
	
	@Override
	public void onBackPressed() {
		// A registered back action replaces default handling. The action can call superBackPressed
		// to still go back.
		if(!activityManager.dispatchBackPressed())
			superBackPressed();
	}
	
	public void superBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activityManager.dispatchCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		activityManager.dispatchActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		activityManager.dispatchPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		activityManager.dispatchNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		activityManager.dispatchResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		activityManager.dispatchPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		activityManager.dispatchStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		activityManager.dispatchStart();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		activityManager.dispatchLowMemory();
	}
	
	@Override
	protected void onDestroy() {
		// Destroy, save and restore notify listeners before super. Save listeners write into
		// outState before the base save, and destroy listeners still see a live manager.
		activityManager.dispatchDestroy();
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		activityManager.dispatchSaveState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		activityManager.dispatchRestoreState(savedInstanceState);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public final void hideKeyboard(final View view) {
		ViewUtils.hideKeyboard(this, view);
	}
}
