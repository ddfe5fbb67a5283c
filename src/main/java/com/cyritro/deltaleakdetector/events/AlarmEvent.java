/*
 * Five alarm constants; dismissal appears three ways, as clicked, failed and finally dismissed.
 */
package com.cyritro.deltaleakdetector.events;

public enum AlarmEvent
{
    DISMISS_CLICKED,
    DISMISS_FAILED,
    HAS_MULTIPLE_ALERTS,
    UPDATE_ALERT_DESCRIPTION_AND_TITLE,
    ALARM_DISMISSED
}
