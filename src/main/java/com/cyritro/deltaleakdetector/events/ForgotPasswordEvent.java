/*
 * Six forgot-password constants: two click actions and four error outcomes.
 */
package com.cyritro.deltaleakdetector.events;

public enum ForgotPasswordEvent
{
    REMEMBER_CLICKED,
    CONTINUE_CLICKED,
    INVALID_EMAIL,
    LIMIT_EXCEEDED,
    USERNAME_NOT_FOUND,
    OTHER_ERROR
}
