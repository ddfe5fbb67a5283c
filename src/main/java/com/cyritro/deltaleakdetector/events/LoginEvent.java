/*
 * Nine login screen constants, ranging from sign-in and sign-up clicks to internet connectivity
 * checks and user-info failures.
 */
package com.cyritro.deltaleakdetector.events;

public enum LoginEvent
{
    SIGN_UP_CLICKED,
    SIGN_IN_CLICKED,
    CHECK_INTERNET_CONNECTION,
    NO_INTERNET,
    UPDATE_EMAIL,
    GET_USER_HOME,
    FORGOT_PASSWORD,
    CLEAR_PASSWORD,
    FAILED_TO_GET_USER_INFO
}
