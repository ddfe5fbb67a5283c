/*
 * Cognito account operations as constants, many of them in request and result pairs such as
 * CONFIRM_USER with CONFIRM_USER_RESULT or SET_TOPIC_ARN with SET_TOPIC_ARN_RESULT. Other
 * constants stand alone as outcomes, for example SIGN_IN_FAILED or PASSWORD_RESET_REQUIRED.
 * Declaration order fixes each ordinal.
 */
package com.cyritro.deltaleakdetector.events;

public enum CognitoEvent
{
    CREATE_USER,
    CREATE_USER_FAILED,
    CREATED_NEW_USER,
    CONFIRM_USER,
    CONFIRM_USER_RESULT,
    RESEND_CONFIRMATION_CODE,
    RESEND_CONFIRMATION_CODE_RESULT,
    GET_USER_INFO,
    GET_USER_INFO_RESULT,
    CHECK_SIGN_IN,
    NEEDS_SIGN_IN,
    SIGN_IN,
    SIGN_IN_FAILED,
    NEEDS_ACCT_CONFIRMATION,
    COGNITO_INTERNAL_EVENT,
    PASSWORD_RESET_REQUIRED,
    SIGNED_IN,
    SIGN_OUT,
    USER_SIGNED_OUT,
    GET_COGNITO_ID,
    COGNITO_ID,
    SET_TOPIC_ARN,
    SET_TOPIC_ARN_RESULT,
    RESET_PASSWORD,
    RESET_PASSWORD_RESULT,
    RESET_PASSWORD_TIME_LIMIT_EXCEEDED,
    FORGOT_PASSWORD,
    CONTINUE_FORGOTTEN_PASSWORD,
    FORGOT_PASSWORD_ERROR,
    FORGOT_PASSWORD_RESET_SUCCESS,
    UPDATE_USER_NAME,
    UPDATE_USER_NAME_RESULT
}
