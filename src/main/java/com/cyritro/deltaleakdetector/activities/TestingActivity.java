/*
 * Test screen with one button that crashes the app on purpose. The button posts
 * CrashReportEvent.SEND_CRASH through the NoOpScreenModel, and handleEvent answers it by throwing
 * an unchecked exception out of the event handler.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CrashReportEvent;
import com.cyritro.deltaleakdetector.model.NoOpScreenModel;
import com.cyritro.deltaleakdetector.view.CustomButton;

public class TestingActivity extends BaseActivity<NoOpScreenModel> {

    private CustomButton crashButton;

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle) {
            setContentView(R.layout.activity_testing);
            crashButton = (CustomButton) ViewUtils.findViewInActivity(R.id.crashButton, this);
            // The enum is the click payload; handleEvent below turns it into the crash.
            ViewBinder.bindClick((View) crashButton, (Enum) CrashReportEvent.SEND_CRASH);

            model = new NoOpScreenModel(this);
            model.addClassListener(CrashReportEvent.class, this);
        }
    }

    @Override
    protected boolean handleEvent(Event event) {
        CrashReportEvent crashReportEvent = event.getTypeAs(CrashReportEvent.class);
        if (crashReportEvent != null) {
            switch (crashReportEvent) {
                case SEND_CRASH:
                    // Thrown instead of returning, so the exception propagates up out of the
                    // handler.
                    throw new CrashTestException();
            }
        }

        return false;
    }

    /**
     * Uses the same text for both the message and the cause, so the text also shows in the cause
     * part of the stack trace.
     */
    private static class CrashTestException extends RuntimeException {
        public CrashTestException() {
            super("This is a Test Crash by the user", new Throwable("This is a Test Crash by the user"));
        }
    }

}
