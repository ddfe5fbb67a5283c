/*
 * Five verification code constants: two click actions and three error outcomes.
 */
package com.cyritro.deltaleakdetector.events;

public enum VerificationCodeEvent
{
    CONFIRM_CLICKED,
    DIDNT_GET_EMAIL_CLICKED,
    LIMIT_EXCEEDED,
    OTHER_ERROR,
    INVALID_CODE
}
