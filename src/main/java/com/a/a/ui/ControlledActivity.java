/*
 * Bridges a host activity's lifecycle to overridable no-op hooks on an ActivityController. The
 * constructor registers one listener object with the host's activity manager under four listener
 * roles and installs a back-press action. Resume and pause are routed to unregisterClassListeners
 * and registerEnumListeners. Destroy runs onDestroy and then tears the controller down.
 */
package com.a.a.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.EventHandler;
import com.a.a.host.ActivityCallbacks;
import com.a.a.host.ActivityResultListener;
import com.a.a.host.AalActivity;
import com.a.a.host.EmptyListener;
import com.a.a.host.LifecycleListener;
import com.a.a.host.StopStartListener;
import com.a.a.host.ResumePauseListener;
import com.a.a.ui.controller.ActivityController;

/**
 * Controller for an Activity that forwards the host's lifecycle callbacks
 * to overridable hooks and destroys itself when the host is destroyed.
 */
@TargetApi(5)
public abstract class ControlledActivity extends ActivityController {

    /**
     * A single object serves as the result, lifecycle, stop/start and resume/pause listener; the
     * casts in the constructor need EmptyListener to implement each of those interfaces.
     */
    private EmptyListener lifecycleListener = new EmptyListener() {
        @Override
        public void onActivityResult(int request, int result, Intent data) {
            // Only RESULT_OK maps to true; RESULT_CANCELED and any custom result code arrive as
            // false.
            ControlledActivity.this.onActivityResult(request, result == Activity.RESULT_OK, data);
        }

        @Override
        public void onCreate(Bundle state) {
            ControlledActivity.this.onCreate(state);
        }

        @Override
        public void onStart() {
            ControlledActivity.this.onStart();
        }

        @Override
        public void onStop() {
            ControlledActivity.this.onStop();
        }

        @Override
        public void onResume() {
            ControlledActivity.this.unregisterClassListeners();
        }

        @Override
        public void onPause() {
            ControlledActivity.this.registerEnumListeners();
        }

        @Override
        public void onDestroy() {
            // The hook runs first so a subclass can still use the activity and the event bus;
            // destroy then detaches the navigator and clears the bus reference.
            ControlledActivity.this.onDestroy();
            ControlledActivity.this.destroy();
        }
    };

    protected ControlledActivity(ActivityCallbacks lifeCycle, Class<? extends Enum> eventClass) {
        this(lifeCycle, eventClass, null);
    }

    protected ControlledActivity(ActivityCallbacks lifeCycle,
                                 Class<? extends Enum> eventClass, EventHandler fallback) {
        super(lifeCycle.getActivityManager().getActivity(), eventClass, fallback);
        lifeCycle.getActivityManager().addActivityResultListener((ActivityResultListener) lifecycleListener);
        lifeCycle.getActivityManager().addLifecycleListener((LifecycleListener) lifecycleListener);
        lifeCycle.getActivityManager().addStopStartListener((StopStartListener) lifecycleListener);
        lifeCycle.getActivityManager().addResumePauseListener((ResumePauseListener) lifecycleListener);
        // Back presses from the host reach onBackPressed, which subclasses can override to
        // intercept them.
        lifeCycle.getActivityManager().setBackPressedAction(new Runnable() {
            @Override
            public void run() {
                ControlledActivity.this.onBackPressed();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onStart() {

    }

    public void onBackPressed() {
        // An AalActivity gets its default back handling through superBackPressed; any other
        // activity is simply finished.
        if (getActivity() instanceof AalActivity) {
            ((AalActivity) getActivity()).superBackPressed();
        } else {
            getActivity().finish();
        }
    }

    public void onActivityResult(int request, boolean result, Intent data) {

    }

    public void onStop() {

    }

    /**
     * Screen-enter hook: runs each time the host activity resumes.
     */
    public void unregisterClassListeners() {

    }

    /**
     * Screen-exit hook: runs each time the host activity pauses.
     */
    public void registerEnumListeners() {

    }

    public void onDestroy() {

    }
}
