/*
 * Holds a single CONTINUE constant, so every non-null value of this type equals it.
 */
package com.cyritro.deltaleakdetector.events;

public enum ContinueEvent
{
    CONTINUE
}
