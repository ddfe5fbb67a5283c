/*
 * Opens the privacy and warranty policy links outside the app. Each PolicyLinkEvent builds an
 * ACTION_VIEW intent from a URL held in string resources and starts it from the activity; other
 * events go to the base class.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.net.Uri;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.PolicyLinkEvent;

public class PolicyNavigation extends BaseScreenModel
{

	public PolicyNavigation(BaseActivity act)
	{
		// Uses the two-argument base constructor, so no analytics screen name is supplied.
		super(act, PolicyLinkEvent.class);
	}

	@Override
	public boolean isIgnored(Event event)
	{
		// BEGIN POLICY LINK EVENTS
		PolicyLinkEvent pEvent = event.getTypeAs(PolicyLinkEvent.class);
		if (pEvent != null)
		{
			switch	(pEvent)
			{
				case OPEN_PRIVACY_POLICY:
					// Android's startActivity throws ActivityNotFoundException if no installed app
					// can handle this view intent.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.privacy_policy_link)));
					getActivity().startActivity(i);
					return true;
				case OPEN_WARRANTY_POLICY:
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.warranty_policy_link)));
					getActivity().startActivity(i);
					return true;
			}
		}
		// END POLICY LINK EVENTS

		return super.isIgnored(event);
	}

	@Override
	public boolean handleEnumEvent(Event event)
	{
		return false;
	}
}
