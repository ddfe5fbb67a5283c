package com.cyritro.deltaleakdetector.model;

import android.content.Intent;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.WaitingEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen that routes only after two conditions are met: the 3 second busy timer has fired
 * and the login state is resolved. The route is Register, SignIn, GetStarted or Dashboard.
 */
public class SplashScreenModel extends BaseScreenModel
{

    /**
     * Set only by DONE_BUSY_WAITING, so routing never happens before the timer fires, even when
     * the login state resolves first.
     */
    private AtomicBoolean m_busyWaitingDone = new AtomicBoolean();

    // indicates that the login state has been resolved
    private AtomicBoolean m_stateResolved = new AtomicBoolean();

    // indicates if the login state resolution was signin needed
    private AtomicBoolean m_signInRequired = new AtomicBoolean();

    // indicates that user info was obtained and a user setup was required
    private AtomicBoolean m_setupRequired = new AtomicBoolean();

    /**
     * Read together with m_setupRequired; either one being true sends the user to the get started
     * screen.
     */
    private AtomicBoolean m_homesMissing = new AtomicBoolean();

    // indicates that the homes were loaded and it's good enough to proceed to the dashboard
    private AtomicBoolean m_hasHomes = new AtomicBoolean();

    public SplashScreenModel(BaseActivity activity)
    {
        super(activity, WaitingEvent.class, AnalyticsScreenName.SPLASH_SCREEN);

        // do the init of the delta manager
        DeltaManager.getInstance().init(activity);
    }
    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();

        // setup a 3 second busy timer at the beginning of the app activity
        post(new Event.Builder(WaitingEvent.DONE_BUSY_WAITING).setTimeout(3000L));

        // get the stored email and make a get call to cognito to check signin
        {
            String email = DeltaManager.getInstance().getSavedEmail();
            // An empty saved email counts as a resolved "sign in required" state, so no cognito
            // call is made.
            if (email.equals(""))
            {
                m_signInRequired.set(true);
                m_stateResolved.set(true);

                // no async action delays are required at this point, so jump into busy waiting result processing immediately
                postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
            }
            else
            {
                // do the cognito state resolution
                postEnum(CognitoEvent.CHECK_SIGN_IN, email);
            }
        }
    }

    @Override
    public boolean isIgnored(Event event)
    {
        // handle the event if it is a WaitingEvent
        Object enumeratedEvent = event.getTypeAs(WaitingEvent.class);
        if (enumeratedEvent != null)
        {
            switch ((WaitingEvent)enumeratedEvent)
            {
                case DONE_BUSY_WAITING:
                    m_busyWaitingDone.set(true);

                    // enqueue a event to check if both required states are done
                    postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
                    return true;

                case CHECK_IF_DONE_WAITING:

                    // Every navigation below clears screenActive. This stops a second check from
                    // starting another activity after the splash has already routed.
                    if (!this.screenActive)
                    {
                        return true;
                    }

                    // act when both events are done
                    if (m_stateResolved.get() == true)
                    {
                        if (m_busyWaitingDone.get() == true)
                        {
                            if (m_signInRequired.get() == true)
                            {
                                // check if the app is being started for the first time
                                if (DeltaManager.getInstance().consumeFirstAppLaunch())
                                {
                                    startActivityWithFlags(RegisterActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    screenActive = false;
                                    finish();
                                }
                                else
                                {
                                    startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    screenActive = false;
                                    finish();
                                }
                            }
                            else if (m_homesMissing.get() || m_setupRequired.get())
                            {
                                startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                screenActive = false;
                                finish();
                            }
                            else
                            {
                                // Only a load that found homes with valid detectors sets
                                // m_hasHomes.
                                if (m_hasHomes.get() == true)
                                {
                                    // setup is not required, and busy waiting is complete, so go directly to the dashboard screen
                                    startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                                    screenActive = false;
                                    finish();
                                }
                            }
                        }
                    }
                    return true; // no one else cares about this event
            }
        }

        // handle the event if it's a CognitoEvent
        enumeratedEvent = event.getTypeAs(CognitoEvent.class);
        if (enumeratedEvent != null)
        {
            switch ((CognitoEvent)enumeratedEvent)
            {
                // Signing in does not resolve the state on its own; resolution waits for
                // HOMES_LOADED_RESULT.
                case SIGNED_IN:
                {
                    if (this.screenActive)
                        postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
                    return true;
                }

                case NEEDS_SIGN_IN:
                case SIGN_IN_FAILED:
                    m_signInRequired.set(true);
                    m_stateResolved.set(true);
                    postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
                    return true;

                // Reached via GET_USER_INFO when there are no homes or no valid detectors, so the
                // user is sent to setup.
                case GET_USER_INFO_RESULT:
                    m_setupRequired.set(true);
                    m_stateResolved.set(true);
                    postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
                    return true;

                // Unlike the other routes, this one does not wait for the busy timer, clear
                // screenActive or finish the splash.
                case COGNITO_INTERNAL_EVENT:
                    startActivityWithFlags(SignInActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);

                    return true;
            }
        }

        enumeratedEvent = event.getTypeAs(HomeDataEvent.class);
        if (enumeratedEvent != null)
        {
            switch ((HomeDataEvent)enumeratedEvent)
            {
                case HOMES_LOADED_RESULT:
                    // When arg 0 is false, arg 1 holds the exception. That case is resolved as
                    // sign in required, so the user is routed to sign in.
                    if ((boolean)event.getArg(0) == false)
                    {
                        ((Exception)event.getArg(1)).printStackTrace();
                        m_signInRequired.set(true);
                        m_stateResolved.set(true);
                        postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
                    }
                    else
                    {
                        DeltaManager deltaManager = DeltaManager.getInstance();
                        if (!deltaManager.getDataStore().hasHomes())
                        {
                            // A user with no homes is treated as needing setup, through the user
                            // info round trip.
                            postEnum(CognitoEvent.GET_USER_INFO);
                        }
                        else
                        {
                            // Having homes is not enough to reach the dashboard; at least one
                            // valid detector is also required.
                            if (deltaManager.getDataStore().hasDetectors())
                            {
                                m_hasHomes.set(true);
                                m_stateResolved.set(true);
                                postEnum(WaitingEvent.CHECK_IF_DONE_WAITING);
                            }
                            else
                            {
                                // treat the case of no valid homes as if the account needs to be setup
                                postEnum(CognitoEvent.GET_USER_INFO);
                            }
                        }
                    }
                    return true;
            }
        }

        // Events that are not recognised are left unconsumed.
        return false;
    }

}
