/*
 * Validates and submits SMS and email alert subscriptions, keeps a local list of the user's
 * non-push subscriptions in step with the messaging service, and blocks continuing to setup
 * completion until that list has an entry. User actions arrive as NotificationSubscriptionEvent
 * and are turned into MessagingEvent requests. Each successful subscribe triggers
 * GET_SUBSCRIPTIONS, and SUBSCRIPTIONS_RESULT updates the list and posts rows for new entries.
 * Selecting a subscription stores it and re-fetches the list; the edit activity then opens with
 * the fetched copy of that item. unregisterClassListeners clears the selection.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.amazonaws.services.sns.model.Subscription;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.EditSubscriptionActivity;
import com.cyritro.deltaleakdetector.activities.SetupProcessCompleteActivity;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.NotificationSubscriptionEvent;

import java.util.List;

public class NotificationSettingsNavigation extends BaseScreenModel
{

    public NotificationSettingsNavigation(BaseActivity act)
    {
        super(act, NotificationSubscriptionEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.NOTIFICATION_SETTINGS);

    }

	/**
	 * Field initializers run after the super constructor, so getIntent is usable here. A missing
	 * ordinal becomes 0, and the value is only forwarded.
	 */
	private int useCaseOrdinal = getIntent().getIntExtra("useCaseOrdinal", 0);

    /**
     * The item chosen for editing. It is set together with hasSelection in SELECT_SUBSCRIPTION,
     * and both are cleared in unregisterClassListeners.
     */
    private SubscriptionItem selectedItem;

    private boolean hasSelection;

    /**
     * The matcher treats two SubscriptionItems as the same entry when their endpoints are equal,
     * whatever their types. Any pair involving another kind of object does not match.
     */
    private AdapterBackedList<SubscriptionItem> subscriptionItems = new AdapterBackedList<>(
        new AdapterBackedList.ItemMatcher()
        {
            @Override
            public boolean matches(Object left, Object right)
            {
                if (left instanceof SubscriptionItem && right instanceof SubscriptionItem)
                {
                    SubscriptionItem int1 = (SubscriptionItem) left;
                    SubscriptionItem int2 = (SubscriptionItem) right;
                    return int1.getEndPoint().equals(int2.getEndPoint());
                }
                return false;
            }

        });

    @Override
    public boolean isIgnored(Event event)
    {
        // BEGIN NOTIFICATION SUBSCRIPTION EVENTS
        NotificationSubscriptionEvent nEvent = event.getTypeAs(NotificationSubscriptionEvent.class);
        if (nEvent != null)
        {
            switch (nEvent)
            {
                case SUBSCRIBE_SMS:
                    String phoneNumber = (String) event.getArg(0);
                    // The pattern check runs on the raw input before cleanup, and a null argument
                    // would throw NullPointerException.
                    if (Patterns.PHONE.matcher(phoneNumber).matches())
                    {
                        // Cleanup strips spaces, dashes and parentheses, so "(555) 123-4567"
                        // becomes "5551234567".
                        phoneNumber = phoneNumber.trim();
                        phoneNumber = phoneNumber.replaceAll("-", "");
                        phoneNumber = phoneNumber.replace("(", "");
                        phoneNumber = phoneNumber.replace(")", "");
                        phoneNumber = phoneNumber.replaceAll("\\s+", "");
                        // A ten-digit result gets a leading 1, turning the example into
                        // "15551234567". Only an 11-digit number starting with 1 is submitted;
                        // anything else posts INVALID_SMS.
                        if (phoneNumber.length() == 10)
                        {
                            phoneNumber = "1" + phoneNumber;
                        }
                        if (phoneNumber.length() == 11 && phoneNumber.charAt(0) == '1')
                        {
                            // Post the analytics event
                            DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.PHONE_NUMBER_ADDED));
                            // The normalized number is sent, not the text as typed.
                            postEnum(MessagingEvent.SUBSCRIBE_SMS, phoneNumber);
                        }
                        else
                        {
                            postEnum(NotificationSubscriptionEvent.INVALID_SMS);
                        }
                    }
                    else
                    {
                        postEnum(NotificationSubscriptionEvent.INVALID_SMS);
                    }
                    return true;
                case SUBSCRIBE_EMAIL:
                    final String email = (String) event.getArg(0);
                    // Only input matching Android's email pattern is sent on. Anything else posts
                    // INVALID_EMAIL and logs no analytics event.
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    {
                        // Post the analytics event
                        DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.EMAIL_ADDED));
                        postEnum(MessagingEvent.SUBSCRIBE_EMAIL, email);
                    }
                    else
                    {
                        postEnum(NotificationSubscriptionEvent.INVALID_EMAIL);
                    }
                    return true;
                case SELECT_SUBSCRIPTION:
                    // The selection is only stored here. The edit activity opens later from
                    // SUBSCRIPTIONS_RESULT, using the matching item from the fresh list rather
                    // than this argument.
                    hasSelection = true;
                    selectedItem = (SubscriptionItem) event.getArg(0);
                    // The current user must be non-null here, since getTopicArn is called on it
                    // directly.
                    postEnum(MessagingEvent.GET_SUBSCRIPTIONS, DeltaManager.getInstance().getCurrentUser().getTopicArn());
                    return true;
                case REMOVE_SUBSCRIPTION_FROM_LIST:
                    SubscriptionItem item = (SubscriptionItem) event.getArg(0);
                    // Only the local list changes; no MessagingEvent is posted.
                    subscriptionItems.removeItem(item);

                    return true;
                case CONTINUE:
                    // Continuing needs at least one listed subscription; with none,
                    // NOTIFICATION_METHOD_REQUIRED is posted instead.
                    if (subscriptionItems.size() > 0)
                    {
                    	// The pairing id is read from this activity's intent and passed on
                    	// alongside the stored use-case ordinal.
                    	String pairingId = getIntent().getStringExtra("pairingId");
                        Bundle bundle = new Bundle();
                        bundle.putString("pairingId", pairingId);
						bundle.putInt("useCaseOrdinal", useCaseOrdinal);
                        startActivityWithExtrasAndFlags(SetupProcessCompleteActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                    }
                    else
                    {
						postEnum(NotificationSubscriptionEvent.NOTIFICATION_METHOD_REQUIRED);
                    }
                    return true;
            }
        }
        // END NOTIFICATION SUBSCRIPTION EVENTS

        // BEGIN MESSAGING EVENTS
        MessagingEvent msgEvent = event.getTypeAs(MessagingEvent.class);
        if (msgEvent != null)
        {
            switch (msgEvent)
            {
                // Email and SMS results share one path. Success re-fetches the list for the user's
                // topic; failure prints arg 1 as an exception and changes nothing.
                case SUBSCRIBE_EMAIL_RESULT:
                case SUBSCRIBE_SMS_RESULT:
                    boolean success = (boolean) event.getArg(0);
                    if (success)
                    {
                        final DeltaUser user = DeltaManager.getInstance().getCurrentUser();
                        postEnum(MessagingEvent.GET_SUBSCRIPTIONS, user.getTopicArn());
                    }
                    else
                    {
                        Exception e = (Exception) event.getArg(1);
                        e.printStackTrace();
                    }
                    return true;
                case SUBSCRIPTIONS_RESULT:
                    success = (boolean) event.getArg(0);
                    if (success)
                    {
                        @SuppressWarnings("unchecked")
                        List<Subscription> subs = (List<Subscription>) event.getArg(1);
                        SubscriptionItem match = null;
                        for (Subscription sub : subs)
                        {
                            // Protocol mapping: "sms" gives SMS, "application" gives PUSH, and any
                            // other protocol is treated as EMAIL.
                            SubscriptionItem.SubscriptionType type = SubscriptionItem.SubscriptionType.EMAIL;
                            if (sub.getProtocol().equals("sms"))
                            {
                                type = SubscriptionItem.SubscriptionType.SMS;
                            }
                            else if (sub.getProtocol().equals("application"))
                            {
                                type = SubscriptionItem.SubscriptionType.PUSH;
                            }
                            // The subscription ARN doubles as a status: "PendingConfirmation"
                            // marks the item pending, and "Deleted" marks it deleted.
                            SubscriptionItem item = new SubscriptionItem(sub.getEndpoint(), sub.getSubscriptionArn().equals("PendingConfirmation"), type);
                            item.setDeleted(sub.getSubscriptionArn().equals("Deleted"));
                            if (hasSelection)
                            {
                                // Matching uses SubscriptionItem.equals, which compares endpoints.
                                // If several subscriptions share the selected endpoint, the last
                                // one in the list wins.
                                match = (item.equals(selectedItem)) ? item : match;
                            }
                            // Deleted entries are removed from the local list and push entries are
                            // never added. A row event is posted only for an item added in this
                            // pass, when contains reported it absent.
                            if (item.isDeleted())
                            {
                                subscriptionItems.removeItem(item);
                            }
                            else if (!subscriptionItems.contains(item) && !item.isPushNotification())
                            {
                                subscriptionItems.addItem(item);
                                if (item.isSms())
                                {
                                    postEnum(NotificationSubscriptionEvent.ADD_SMS_ROW, item);
                                }
                                if (item.isEmail())
                                {
                                    postEnum(NotificationSubscriptionEvent.ADD_EMAIL_ROW, item);
                                }
                            }
                        }
                        // The edit activity opens only while the screen is active and the selected
                        // endpoint appears in the fetched list.
                        if (screenActive && match != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("subscription", match);
                            startActivityWithExtrasAndFlags(EditSubscriptionActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                        }
                    }
                    return true;

            }
        }
        // END MESSAGING EVENTS

        return false;
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        // Clearing the selection here means a stale selection is not matched in a later
        // SUBSCRIPTIONS_RESULT.
        hasSelection = false;
        selectedItem = null;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

}
