/*
 * Starts activities with Intents built from the held Activity and finishes it on request. After
 * detach clears the activity, every start and finish call does nothing.
 */
package com.a.a.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts Activities through Intents created from the held Activity.
 */
public class IntentController extends Navigator {

    private Activity activity;

    public IntentController(Activity activity){
        this.activity = activity;
    }

    @Override
    public void startActivity(Class<?> clz) {
        if(activity == null) return;
        Intent i = new Intent(activity, clz);
        launch(i);
    }

    public void startActivityWithFlags(Class<?> clz, int flags) {
        if(activity == null) return;
        // setFlags replaces any flags on the Intent rather than adding to them.
        Intent i = new Intent(activity, clz).setFlags(flags);
        launch(i);
    }

    public void startActivityWithExtras(Class<?> clz, Bundle extras) {
        if(activity == null) return;
        Intent i = new Intent(activity, clz);
        // Extras from the bundle are copied into the Intent before launch.
        i.putExtras(extras);
        launch(i);
    }

    public void startActivityWithExtrasAndFlags(Class<?> clz, Bundle extras, int flags) {
        if(activity == null) return;
        Intent i = new Intent(activity, clz).putExtras(extras).setFlags(flags);
        launch(i);
    }

    protected void launch(Intent intent) {
        if(activity != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void finish() {
        if(activity != null) {
            activity.finish();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    void detach() {
        // Called from DelegatingController.destroy, so the controller stops holding the activity
        // after teardown.
        activity = null;
    }

}
