/*
 * Declares one constant, MOVE_TO_LOGIN, the only non-null value this type can hold.
 */
package com.cyritro.deltaleakdetector.events;

public enum LoginNavigation
{
    MOVE_TO_LOGIN
}
