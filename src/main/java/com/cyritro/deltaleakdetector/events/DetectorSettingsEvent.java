/*
 * Nine settings screen constants covering firmware, deletion, temperature screens, home, view,
 * name and dashboard.
 */
package com.cyritro.deltaleakdetector.events;

public enum DetectorSettingsEvent
{
    UPDATE_FIRMWARE,
    UPDATE_FIRMWARE_TEXTVIEW,
    PROMPT_DELETE_DETECTOR,
    GOTO_LOW_TEMP,
    GOTO_HIGH_TEMP,
    UPDATE_HOME,
    UPDATE_VIEW,
    UPDATE_NAME,
    GO_TO_DASHBOARD
}
