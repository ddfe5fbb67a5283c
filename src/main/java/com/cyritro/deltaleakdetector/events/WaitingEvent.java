/*
 * Three waiting constants: check user logon, check if done, and done busy waiting.
 */
package com.cyritro.deltaleakdetector.events;

public enum WaitingEvent
{
    CHECK_USER_LOGON,
    CHECK_IF_DONE_WAITING,
    DONE_BUSY_WAITING
}
