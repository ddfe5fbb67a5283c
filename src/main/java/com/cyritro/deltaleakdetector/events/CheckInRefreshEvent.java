/*
 * Two constants pair a check-in refresh request with updating the day's check-ins UI.
 */
package com.cyritro.deltaleakdetector.events;

public enum CheckInRefreshEvent
{
    REQUEST_CHECKIN_REFRESH,
    UPDATE_DAY_CHECKINS_UI
}
