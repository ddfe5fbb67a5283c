/*
 * Declares no constants, so a variable of this type can only ever hold null.
 */
package com.cyritro.deltaleakdetector.events;

public enum NoOpEvent
{
    ;
}
