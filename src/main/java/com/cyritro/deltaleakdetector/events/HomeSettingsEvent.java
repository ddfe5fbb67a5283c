/*
 * Four home settings constants for editing a home, temperature units, and home amount.
 */
package com.cyritro.deltaleakdetector.events;

public enum HomeSettingsEvent
{
    EDIT_HOME,
    EDIT_TEMP_UNIT,
    SET_HOME_AMOUNT,
    UPDATE_TEMP_UNIT
}
