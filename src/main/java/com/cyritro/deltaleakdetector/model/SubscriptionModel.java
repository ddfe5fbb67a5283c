/*
 * Keeps the SubscriptionItem passed in the intent and handles no events, returning false from both
 * event hooks. It uses the base constructor that takes no analytics screen name.
 */
package com.cyritro.deltaleakdetector.model;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.events.SubscriptionActionEvent;

public class SubscriptionModel extends BaseScreenModel {

    private SubscriptionItem subscription;

    public SubscriptionModel(BaseActivity activity) {
        super(activity, SubscriptionActionEvent.class);

        subscription = getIntent().getParcelableExtra("subscription");
    }

    @Override
    public boolean isIgnored(Event event) {
        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event) {
        return false;
    }

}
