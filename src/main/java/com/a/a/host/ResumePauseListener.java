package com.a.a.host;

/**
 * Both calls arrive after the activity's matching super call.
 */
public interface ResumePauseListener {
	void onResume();
	void onPause();
}
