/*
 * Eight reset-password constants: two click actions, three validation failures, two success forms,
 * and a catch-all OTHER_ERROR.
 */
package com.cyritro.deltaleakdetector.events;

public enum ResetPasswordEvent
{
    DIDNT_GET_CONFIRM_EMAIL_CLICKED,
    RESET_PASSWORD_CLICKED,
    PASSWORDS_DONT_MATCH,
    PASSWORD_TOO_SHORT,
    PASSWORD_DOESNT_CONTAIN_NUMBER,
    SHOW_PASSWORD_RESET_SUCCESS,
    PASSWORD_RESET_SUCCESS,
    OTHER_ERROR
}
