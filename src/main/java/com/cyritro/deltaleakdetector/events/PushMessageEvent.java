/*
 * Two constants: a received GCM message, and clearing the back stack.
 */
package com.cyritro.deltaleakdetector.events;

public enum PushMessageEvent
{
    RECEIVED_GCM_MESSAGE,
    CLEAR_BACK_STACK
}
