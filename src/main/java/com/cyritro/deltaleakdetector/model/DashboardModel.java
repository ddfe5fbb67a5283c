/*
 * Drives the dashboard screen by reacting to bus events: after home data is reloaded it sends a
 * user with no detectors to the get-started flow, and it turns settings menu selections into
 * screen changes or browser links. The constructor posts a back-stack clear naming the dashboard
 * activity, and unregisterClassListeners posts a persistent home reload keyed by the cloud
 * identity. isIgnored handles LOAD_HOMES_PERSISTENTLY_RESULT and menu items, returning true for
 * each event it acts on and false for anything else, while handleEnumEvent never handles anything.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.net.Uri;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.AccountInformationActivity;
import com.cyritro.deltaleakdetector.activities.AppSettingsActivity;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.LegalActivity;
import com.cyritro.deltaleakdetector.activities.NotificationSettingsActivity;
import com.cyritro.deltaleakdetector.activities.TestingActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PlaceholderEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.SettingsMenuItem;

public class DashboardModel extends BaseScreenModel
{

    public DashboardModel(BaseActivity activity)
    {
        super(activity, PlaceholderEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.DASHBOARD_SCREEN);
        // The target class is read through the public getDashboardActivityClass method, so a
        // subclass that overrides it changes which activity the back-stack clear names.
        postEnum(PushMessageEvent.CLEAR_BACK_STACK, getDashboardActivityClass());
    }

    public Class<?> getDashboardActivityClass()
    {
        return DashboardActivity.class;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean handleEnumEvent(Event event)
    {
        // Always false; every event this model reacts to is handled in isIgnored instead.
        return false;
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();

        // Runs only after the superclass has unregistered its listeners, and keys the reload by
        // the cognito ID the cloud manager holds at the moment of the call.
        postEnum(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, DeltaManager.getInstance().getCloudManager().getCognitoId());
    }

    @Override
    public boolean isIgnored(Event primaryEvent)
    {
        HomeDataEvent homeDataEvent = primaryEvent.getTypeAs(HomeDataEvent.class);
        if (homeDataEvent != null)
        {
            switch (homeDataEvent)
            {
            case LOAD_HOMES_PERSISTENTLY_RESULT:
                // Argument 0 is unboxed straight to a primitive, so the result event must carry a
                // non-null Boolean there.
                final boolean success = (Boolean) primaryEvent.getArg(0);
                if (success)
                {
                    // Only a successful load with no detectors redirects; a successful load that
                    // has detectors leaves the dashboard in place.
                    if (!DeltaManager.getInstance().getDataStore().hasDetectors())
                    {
                        startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                else
                {
                    // On failure, argument 1 is checked for null before the stack trace is
                    // printed, so a failure result without an exception is tolerated.
                    Exception e = (Exception) primaryEvent.getArg(1);
                    if (e != null)
                    {
                        e.printStackTrace();
                    }
                }
                // Both success and failure count as handled, so a result event never falls through
                // to the menu checks below.
                return true;
            default:
                break;
            }
        }

        // Start next activity based on the user's menu selection.
        SettingsMenuItem menuItem = primaryEvent.getTypeAs(SettingsMenuItem.class);
        if (menuItem != null)
        {
            switch (menuItem)
            {
            case ADD_PRODUCT:
                // Each case that opens an in-app screen pairs CLEAR_TOP with the right-to-left
                // slide and sets the inherited screenActive flag to false.
                startActivityWithFlags(DeviceSearchActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            case ACCOUNT_INFORMATION:
                startActivityWithFlags(AccountInformationActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            case NOTIFICATION_SETTINGS:
                startActivityWithFlags(NotificationSettingsActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            case SETTINGS:
                startActivityWithFlags(AppSettingsActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            case LEGAL:
                startActivityWithFlags(LegalActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            case SHOP:
                // SHOP and HELP differ from the other items: they hand a link from string
                // resources to whatever app handles ACTION_VIEW, set no transition and leave
                // screenActive untouched.
                Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity()
                                .getString(R.string.shop_link)));
                getActivity().startActivity(shopIntent);
                return true;
            case HELP:
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity()
                                .getString(R.string.help_link)));
                getActivity().startActivity(helpIntent);
                return true;
            case TESTING:
                startActivityWithFlags(TestingActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                screenActive = false;
                return true;
            // Unlisted menu items fall through to return false, as do events of any other type.
            default:
                break;
            }
        }

        return false;
    }
}
