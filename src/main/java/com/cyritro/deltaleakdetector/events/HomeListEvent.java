/*
 * Five home list constants: populate, add a home, load detector, go back, select.
 */
package com.cyritro.deltaleakdetector.events;

public enum HomeListEvent
{
    POPULATE_HOMES,
    ADD_A_HOME,
    LOAD_DETECTOR,
    GO_BACK,
    SELECT_HOME

}
