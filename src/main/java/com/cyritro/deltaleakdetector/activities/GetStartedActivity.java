/*
 * Shows the start screen with a get-started button and a logout row. Clicks post
 * MOVE_TO_DEVICE_SEARCH or SIGN_OUT to the GetStartedModel, which this activity listens to along
 * with push-message events.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DeviceSearchNavigation;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.model.GetStartedModel;
import com.cyritro.deltaleakdetector.view.CustomButton;

public class GetStartedActivity extends BaseActivity<GetStartedModel>
{
	private CustomButton getStartedButton;
	private LinearLayout logoutLayout;
	
	
	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
        super.onManagerCreate(savedInstanceState);

        // Layout, bindings and model are set up only on a fresh start; when restoredFromBundle is
        // true, nothing past the base setup runs here.
        if(restoredFromBundle == false)
        {
            setContentView(R.layout.activity_get_started);

            getStartedButton = ViewUtils.findViewInActivity(R.id.getStartedButton, this);
            ViewBinder.bindClick(getStartedButton, DeviceSearchNavigation.MOVE_TO_DEVICE_SEARCH);

            logoutLayout = ViewUtils.findViewInActivity(R.id.logoutLayout, this);
            ViewBinder.bindClick(logoutLayout, CognitoEvent.SIGN_OUT);

            model = new GetStartedModel(this);
            model.addClassListener(DeviceSearchNavigation.class, this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
        }
	}

	@Override
	protected boolean handleEvent(Event event) {
		// Returns false for every event, so this activity handles none itself.
		return false;
	}

}
