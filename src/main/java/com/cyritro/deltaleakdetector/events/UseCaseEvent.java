/*
 * Two constants: a use case was selected, or setup was cancelled.
 */
package com.cyritro.deltaleakdetector.events;

public enum UseCaseEvent
{
    USE_CASE_SELECTED,
    CANCEL_SETUP

}
