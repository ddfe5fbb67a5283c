/*
 * Three home edit actions: edit a home, add one, or clear and show homes.
 */
package com.cyritro.deltaleakdetector.events;

public enum HomeEditEvent
{
    EDIT_HOME,
    ADD_HOME,
    CLEAR_AND_SHOW_HOMES
}
