/*
 * Two subscription actions: deleting a subscription or resending it.
 */
package com.cyritro.deltaleakdetector.events;

public enum SubscriptionActionEvent
{
    DELETE_SUBSCRIPTION,
    RESEND_SUBSCRIPTION

}
