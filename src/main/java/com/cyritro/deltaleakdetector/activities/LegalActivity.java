/*
 * Shows the legal screen with a privacy-policy row and a warranty row. Clicks post
 * OPEN_PRIVACY_POLICY or OPEN_WARRANTY_POLICY on a PolicyNavigation model, which this activity
 * listens to for PolicyLinkEvent.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.PolicyLinkEvent;
import com.cyritro.deltaleakdetector.model.PolicyNavigation;

public class LegalActivity extends BaseActivity<PolicyNavigation>
{
    private RelativeLayout privacyPolicyParent;
    private RelativeLayout warrantyPolicyParent;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);

        // Views, click bindings and model are created only when the activity was not restored from
        // a bundle.
        if(restoredFromBundle == false)
        {
            setContentView(R.layout.activity_legal);

            privacyPolicyParent = ViewUtils.findViewInActivity(R.id.privacyPolicyParent, this);
            ViewBinder.bindClick(privacyPolicyParent, PolicyLinkEvent.OPEN_PRIVACY_POLICY);

            warrantyPolicyParent = ViewUtils.findViewInActivity(R.id.warrantyPolicyParent, this);
            ViewBinder.bindClick(warrantyPolicyParent, PolicyLinkEvent.OPEN_WARRANTY_POLICY);

            model = new PolicyNavigation(this);
            model.addClassListener(PolicyLinkEvent.class, this);
        }
    }

    @Override
    protected boolean handleEvent(Event event)
    {
        // Returns false for every event; the activity reacts to none of them itself.
        return false;
    }
}
