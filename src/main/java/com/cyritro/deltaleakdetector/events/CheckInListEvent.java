/*
 * Four check-in list constants: a selection, a list update, and two navigation targets.
 */
package com.cyritro.deltaleakdetector.events;

public enum CheckInListEvent
{
    CHECKIN_SELECTED,
    UPDATE_CHECKIN_LIST,
    GOTO_SETTINGS,
    GO_TO_DASHBOARD
}
