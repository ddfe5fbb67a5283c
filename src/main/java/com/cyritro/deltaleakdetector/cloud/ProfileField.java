/*
 * Pairs each of the two profile fields with a fixed string key and an AnalyticsEvent type held as
 * its change action, and both values are read through the getters below.
 */
package com.cyritro.deltaleakdetector.cloud;

public enum ProfileField
{
	FIRST_NAME("given_name", AnalyticsEvent.AnalyticsEventType.CHANGE_FIRST_NAME),
	LAST_NAME("family_name", AnalyticsEvent.AnalyticsEventType.CHANGE_LAST_NAME);

	private String key;
	private AnalyticsEvent.AnalyticsEventType changeAction;

	ProfileField(String key, AnalyticsEvent.AnalyticsEventType change)
	{
		this.key = key;
		this.changeAction = change;
	}

	public String getKey()							{ return key; }
	public AnalyticsEvent.AnalyticsEventType getChangeAction()  { return changeAction; }
}
