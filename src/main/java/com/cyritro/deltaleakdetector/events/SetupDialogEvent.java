/*
 * Three setup dialog constants: continue, show the failed setup dialog, clear the spinner.
 */
package com.cyritro.deltaleakdetector.events;

public enum SetupDialogEvent
{
    CONTINUE,
    SHOW_FAILED_SETUP_DIALOG,
    CLEAR_SPINNER
}
