/*
 * Holds one constant, SEND_CRASH; any non-null value of this type equals it.
 */
package com.cyritro.deltaleakdetector.events;

public enum CrashReportEvent
{
    SEND_CRASH
}
