/*
 * Shared base for the screen models; it keeps each screen's analytics name and a screenActive flag
 * that subclasses check before acting on events. unregisterClassListeners marks the screen active
 * and logs an ENTER_SCREEN event. registerEnumListeners clears the flag and logs EXIT_SCREEN.
 * SettingsModel and WifiSetupModel call the base unregisterClassListeners first in their
 * overrides, so the flag is already true when their own code runs.
 */
package com.cyritro.deltaleakdetector.model;

import com.a.a.event.EventBus;
import com.a.a.ui.ControlledActivity;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;

public abstract class BaseScreenModel extends ControlledActivity
{

    /**
     * Held per screen model. The three-argument constructor sets it,
     * and the two-argument one leaves it null.
     */
    protected AnalyticsScreenName screenName;
    /**
     * Starts false in both constructors; WifiSetupModel also clears it directly when it hands over
     * to the connect screen.
     */
    protected boolean screenActive;


    public BaseScreenModel(BaseActivity activity, Class<? extends Enum> eventType)
    {
        super(activity, eventType, null);
        screenActive = false;
    }

    public BaseScreenModel(BaseActivity activity, Class<? extends Enum> eventType, AnalyticsScreenName screenName)
    {
        super(activity, eventType);
        // Only this constructor sets eventBus, taking the shared EventBus instance.
        eventBus = EventBus.getInstance();
        this.screenName = screenName;
        screenActive = false;
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        screenActive = true;
        // Screens built with the two-argument constructor have no name and log nothing here.
        if (screenName != null)
        {
            AnalyticsScreenEvent ae = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, screenName);
            if (ae != null)
            {
                DeltaManager.getInstance().getCloudRepository().logEvent(ae);
            }
        }
    }


    @Override
    public void registerEnumListeners()
    {
        screenActive = false;
        if (screenName != null)
        {
            AnalyticsScreenEvent ae = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, screenName);
            DeltaManager.getInstance().getCloudRepository().logEvent(ae);
        }
    }

    public boolean isScreenActive()
    {
        return screenActive;
    }

}
