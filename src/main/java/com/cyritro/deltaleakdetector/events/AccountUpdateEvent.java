/*
 * Three constants naming account updates: first name, last name, and a password change.
 */
package com.cyritro.deltaleakdetector.events;

public enum AccountUpdateEvent
{
    UPDATE_FIRST_NAME,
    UPDATE_LAST_NAME,
    CHANGE_PASSWORD

}
