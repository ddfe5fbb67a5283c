package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent.AnalyticsEventType;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.NotificationSubscriptionEvent;
import com.cyritro.deltaleakdetector.events.SubscriptionActionEvent;
import com.cyritro.deltaleakdetector.model.SubscriptionItem;
import com.cyritro.deltaleakdetector.model.SubscriptionModel;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;

/**
 * This activity lets the user manage a single subscription. If the subscription is pending confirmation,
 * it can send a new confirmation email or sms; otherwise it can remove the entry from the list
 * (basically this means unsubscribing.)
 */

public class EditSubscriptionActivity extends BaseActivity<SubscriptionModel>
{

	private CustomTextView cleanupText;
	private ImageView iconImageView;
	private CustomTextView endpointText;
	private CustomButton actionButton;
	private RelativeLayout waitingSpinner;
	private SubscriptionItem subscriptionItem;

	@Override
	public void onManagerCreate(Bundle savedInstanceState)
	{
		super.onManagerCreate(savedInstanceState);
		if (!restoredFromBundle)
		{
			setContentView(R.layout.activity_edit_subscription);
			waitingSpinner = ViewUtils.findViewInActivity(R.id.waiting_spinner, this);

			// get the subscriptionItem object from the previous activity
			subscriptionItem = getIntent().getParcelableExtra("subscription");

			actionButton = ViewUtils.findViewInActivity(R.id.subscriptionAction, this);

			iconImageView = ViewUtils.findViewInActivity(R.id.iconImageView, this);
			AppUtils.tintImage(iconImageView, R.color.darkGrey);

			endpointText = ViewUtils.findViewInActivity(R.id.subscriptionEndpoint, this);
			endpointText.setText(subscriptionItem.getEndPoint());

			cleanupText = ViewUtils.findViewInActivity(R.id.subscriptionCleanupTextView, this);
			if (subscriptionItem.isPendingConfirmation())
			{
				// get the right text based on what kind this subscription is
				String sms = getString(R.string.sms_subscription);
				String email = subscriptionItem.isEmail() ? getString(R.string.email_subscription) : sms;
				String strudel = String.format(getString(R.string.subscription_cleanup), email);
				cleanupText.setText(strudel);
				// default button text is for if the confirmation is pending
				actionButton.setText(R.string.resend_confirmation);
				final MessagingEvent action = subscriptionItem.isSms() ? MessagingEvent.SUBSCRIBE_SMS : MessagingEvent.SUBSCRIBE_EMAIL;
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// re-send the verification
						waitingSpinner.setVisibility(View.VISIBLE);
						actionButton.setEnabled(false);
						model.postEnum(action, subscriptionItem.getEndPoint());
					}
				});
			} else
			{
				// if we're in here, this email or sms has already been verified and the user made it into the subscriptions list
				cleanupText.setVisibility(View.GONE);
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// ask for confirmation before unsubscribing
						final ButtonCallback callback = new ButtonCallback()
						{
							@Override
							public void onSelect(String buttonText)
							{
								if (buttonText.equals(getString(R.string.okay)))
								{
									// if they selected okay, unsubscribe that subscription from the list of subscriptions
									waitingSpinner.setVisibility(View.VISIBLE);
									actionButton.setEnabled(false);
									model.postEnum(MessagingEvent.UNSUBSCRIBE, subscriptionItem.getProtocol(), subscriptionItem.getEndPoint());
								}
							}
						};
						AlertDialogs.showChoiceDialog(EditSubscriptionActivity.this, null, getString(R.string.confirm_delete_subscription), false, false, callback);
					}
				});
			}

			model = new SubscriptionModel(this);
			model.addClassListener(SubscriptionActionEvent.class, this);
			model.addClassListener(MessagingEvent.class, this);
		}
	}

	@Override
	protected boolean handleEvent(Event event)
	{
		MessagingEvent messagingEvent = event.getTypeAs(MessagingEvent.class);
		if (messagingEvent != null)
		{
			switch (messagingEvent)
			{
				case UNSUBSCRIBE_RESULT:
					// unsubscribing
					actionButton.setEnabled(true);
					waitingSpinner.setVisibility(View.GONE);
					if ((boolean)event.getArg(0))
					{
						// success!
						AnalyticsEventType type = subscriptionItem.isSms() ? AnalyticsEventType.PHONE_NUMBER_REMOVED : AnalyticsEventType.EMAIL_REMOVED;
						DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(type));
						ButtonCallback callback = new ButtonCallback()
						{
							@Override
							public void onSelect(String buttonText)
							{
								// remove the subscription from the list
								model.postEnum(NotificationSubscriptionEvent.REMOVE_SUBSCRIPTION_FROM_LIST, subscriptionItem);
								// bounce out of this activity
								onBackPressed();
							}
						};
						AlertDialogs.showChoiceDialog(this, null, getString(R.string.successfully_unsubscribed), false, false, callback);
					} else
					{
						// failure :(
						AlertDialogs.showTitledMessage(this, null, getString(R.string.unable_to_unsubscribe));
					}
					return true;
				case SUBSCRIBE_SMS_RESULT:
				case SUBSCRIBE_EMAIL_RESULT:
					// subscribing, resending confirmation email or sms
					actionButton.setEnabled(true);
					waitingSpinner.setVisibility(View.GONE);
					if ((boolean)event.getArg(0))
					{
						ButtonCallback callback = new ButtonCallback()
						{
							@Override
							public void onSelect(String buttonText)
							{
								// just bail out
								onBackPressed();
							}
						};
						AlertDialogs.showChoiceDialog(this, null, getString(R.string.successfully_resent_confirmation), false, false, callback);
					} else
					{
						AlertDialogs.showTitledMessage(this, null, getString(R.string.unable_to_resend_confirmation));
					}
					return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		actionButton.setEnabled(true);
		waitingSpinner.setVisibility(View.GONE);
		overridePendingTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
	}
}
