/*
 * Forwards each lifecycle, result, permission, new-intent and back-press event to one
 * ActivityManager built with this activity, so subclasses share that handling. Most events reach
 * the delegate after the framework's own handling; state saving, state restoring and destruction
 * reach it before.
 */
package com.a.a.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.a.a.host.ActivityCallbacks;
import com.a.a.host.ActivityManager;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityCallbacks {

	/**
	 * Built during field initialisation, before onCreate runs, so it exists for every dispatch
	 * below; it is never replaced.
	 */
	private ActivityManager delegate = new ActivityManager(this);

	@Override
	public ActivityManager getActivityManager() {
		return delegate;
	}

	@Override
	public void onBackPressed() {
		// The delegate returns true when it consumed the press; only otherwise does the default
		// back behaviour run.
		if (!delegate.dispatchBackPressed()) {
			superBackPressed();
		}
	}

	/**
	 * Lets other code run the default back behaviour directly, without dispatchBackPressed being
	 * asked again.
	 */
	public void superBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate.dispatchCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		delegate.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		delegate.dispatchPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		delegate.dispatchNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		delegate.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		delegate.dispatchPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		delegate.dispatchStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		delegate.dispatchStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The delegate writes into outState before the framework saves its own state into the same
		// bundle.
		delegate.dispatchSaveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		delegate.dispatchRestoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The delegate is notified while the activity is still alive, before the framework tears
		// it down.
		delegate.dispatchDestroy();
		super.onDestroy();
	}

	@Override
	public void onLayoutReady() {}

	public void setViewStyle(View view, Enum<?> id) {
		ViewBinder.bindClick(view, id);
	}

	public void hideKeyboard(View v) {
		ViewUtils.hideKeyboard(this, v);
	}

}
