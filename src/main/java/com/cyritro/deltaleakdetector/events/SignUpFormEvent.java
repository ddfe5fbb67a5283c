/*
 * Seventeen sign-up form constants: five field-change events, submit and enabling it, seven
 * validation failures, GCM token retrieval, returning to login, and clearing.
 */
package com.cyritro.deltaleakdetector.events;

public enum SignUpFormEvent
{
    SUBMIT,
    FULL_NAME_CHANGED,
    EMAIL_CHANGED,
    PHONE_CHANGED,
    PASSWORD_CHANGED,
    CONFIRM_PASSWORD_CHANGED,
    PASSWORD_TOO_SHORT,
    PASSWORD_DOESNT_CONTAIN_NUMBER,
    ENABLE_SUBMIT,
    GET_GCM_TOKEN,
    BACK_TO_LOGIN,
    NAME_TOO_LONG,
    NAME_TOO_SHORT,
    NEED_EMAIL,
    NEED_CONFIRM_PASSWORD,
    PASSWORDS_DONT_MATCH,
    CLEAR
}
