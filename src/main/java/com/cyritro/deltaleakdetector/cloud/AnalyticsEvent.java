package com.cyritro.deltaleakdetector.cloud;

/**
 * A user action worth counting, named by its type.
 */
public class AnalyticsEvent extends EventParams
{
	public AnalyticsEvent(AnalyticsEventType type)
	{
		super(type.name());
	}

	public enum AnalyticsEventType
	{
		CANCEL_DEVICE_SETUP,
		CHANGE_FIRST_NAME,
		CHANGE_LAST_NAME,
		EMAIL_ADDED,
		EMAIL_REMOVED,
		HOME_ADDED,
		HOME_CHANGED,
		HOME_REMOVED,
		LOCATION_CHANGED,
		LOGOUT,
		PASSWORD_CHANGED,
		PHONE_NUMBER_ADDED,
		PHONE_NUMBER_REMOVED,
		SET_HIGH_TEMP,
		SET_LOW_TEMP,
		WIFI_JOIN
	}
}
