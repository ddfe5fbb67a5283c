/*
 * Two constants for the spinner: HIDE_SPINNER declared first, then SHOW_SPINNER.
 */
package com.cyritro.deltaleakdetector.events;

public enum SpinnerEvent
{
    HIDE_SPINNER,
    SHOW_SPINNER
}
