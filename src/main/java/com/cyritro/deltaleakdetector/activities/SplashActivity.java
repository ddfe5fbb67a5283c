/*
 * Entry screen that starts its model, sets up crash reporting and reports user-info failures.
 * onManagerCreate closes a duplicate launcher instance; otherwise it inflates the layout and
 * registers with a SplashScreenModel for Cognito, push, home-data and waiting events. Crash
 * registration runs in onResume, so it repeats each time the screen comes back to the foreground.
 * handleEvent acts only on the user-info result, and the other listened classes return false.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.a.a.event.Event;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.WaitingEvent;
import com.cyritro.deltaleakdetector.model.SplashScreenModel;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class SplashActivity extends BaseActivity<SplashScreenModel> {

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle) {
            // launched again from the launcher while the task already runs: close this instance
            if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                // Returning right after finish skips layout and model creation for the instance
                // that is closing.
                finish();
                return;
            }
            setContentView(R.layout.activity_splash);

            model = new SplashScreenModel(this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(HomeDataEvent.class, this);
            model.addClassListener(WaitingEvent.class, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initHockeyApp();
    }

    private void initHockeyApp() {
        // Bitwise test of the application flags: any nonzero result means the app was built
        // debuggable.
        boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if (!isDebuggable) {
            // Non-debuggable builds register with an app id and a listener that uploads crash
            // reports automatically; debuggable builds use the plain registration.
            CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }
            });
        } else {
            CrashManager.register(this);
        }
    }

    @Override
    public boolean handleEvent(Event event) {
        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null) {
            switch (cognitoEvent) {
                case GET_USER_INFO_RESULT:
                    // Argument 0 is the success flag. A failure only shows a toast, and the event
                    // is consumed either way.
                    boolean success = (Boolean) event.getArg(0);
                    if (!success) {
                        Toast.makeText(this, R.string.failed_to_get_user_info, Toast.LENGTH_LONG).show();
                    }
                    return true;
            }
        }
        HomeDataEvent homeEvent = event.getTypeAs(HomeDataEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {

            }
        }
        return false;
    }
}
