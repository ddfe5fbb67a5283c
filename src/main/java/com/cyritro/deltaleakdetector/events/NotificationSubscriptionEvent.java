/*
 * Seventeen notification subscription constants; SMS and email each get request, subscribe,
 * invalid, unsubscribe, undo-unsubscribe and add-row forms, alongside contact picking, continuing,
 * a required-method case, selection and removal.
 */
package com.cyritro.deltaleakdetector.events;

public enum NotificationSubscriptionEvent
{
    REQUEST_SMS,
    REQUEST_EMAIL,
    CHOOSE_FROM_CONTACTS,
    SUBSCRIBE_SMS,
    INVALID_SMS,
    SUBSCRIBE_EMAIL,
    INVALID_EMAIL,
    UNSUBSCRIBE_EMAIL,
    UNDO_EMAIL_UNSUBSCRIBE,
    UNSUBSCRIBE_SMS,
    UNDO_SMS_UNSUBSCRIBE,
    CONTINUE,
    NOTIFICATION_METHOD_REQUIRED,
    ADD_SMS_ROW,
    ADD_EMAIL_ROW,
    SELECT_SUBSCRIPTION,
    REMOVE_SUBSCRIPTION_FROM_LIST
}
