/*
 * Shows the signed-in user's notification subscriptions as one list of SMS rows and one list of
 * email rows, and lets the user add entries to either list. onManagerCreate builds the screen once
 * and registers the activity on a NotificationSettingsNavigation model for five event classes. It
 * then posts a request for the user's subscriptions by topic ARN. Events such as ADD_EMAIL_ROW,
 * ADD_SMS_ROW, REMOVE_SUBSCRIPTION_FROM_LIST and the INVALID_* values reach handleEvent, which
 * turns them into rows and toasts. In the other direction, dialogs post SUBSCRIBE_EMAIL or
 * SUBSCRIBE_SMS. The contact path runs from a READ_CONTACTS permission request through
 * CHOOSE_FROM_CONTACTS to onActivityResult, and both system result callbacks are forwarded to the
 * model as PermissionEvents.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.Permission;
import com.cyritro.deltaleakdetector.PermissionEvent;
import com.cyritro.deltaleakdetector.PermissionManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.NotificationSubscriptionEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.NotificationSettingsNavigation;
import com.cyritro.deltaleakdetector.model.SubscriptionItem;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class NotificationSettingsActivity extends BaseActivity<NotificationSettingsNavigation> {

    /**
     * Read from the "deviceSetupStep" intent extra, defaulting to false. It decides whether the
     * Next button and the title and description are shown, and which toast
     * NOTIFICATION_METHOD_REQUIRED produces.
     */
    private boolean isDeviceSetupStep;

    /**
     * Holds one row per SMS subscription. REMOVE_SUBSCRIPTION_FROM_LIST finds rows here by the
     * endpoint text each row displays.
     */
    private LinearLayout smsLayout;
    private LinearLayout emailLayout;

    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);

        // All setup, including creating the model and registering listeners, runs only when
        // restoredFromBundle is false.
        if (!restoredFromBundle) {

            setContentView(R.layout.activity_alert_subscription);

            isDeviceSetupStep = getIntent().getBooleanExtra("deviceSetupStep", false);

            smsLayout = (LinearLayout) ViewUtils.findViewInActivity(R.id.smsNotifyLayout, this);
            emailLayout = (LinearLayout) ViewUtils.findViewInActivity(R.id.emailNotifyLayout, this);

            CustomButton nextButton = (CustomButton) ViewUtils.findViewInActivity(R.id.nextButton, this);

            // During device setup, the Next button is made visible and wired to CONTINUE.
            // Otherwise the button keeps its layout visibility and the setup title and description
            // are hidden.
            if (isDeviceSetupStep) {
                nextButton.setVisibility(View.VISIBLE);
                ViewBinder.bindClick(nextButton, NotificationSubscriptionEvent.CONTINUE);
            } else {

                View titleView = ViewUtils.findViewInActivity(R.id.notificationTitle, this);
                View descView = ViewUtils.findViewInActivity(R.id.notificationDesc, this);

                descView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }

            RelativeLayout addSmsAction = (RelativeLayout) ViewUtils.findViewInActivity(R.id.addSmsUserAction, this);
            RelativeLayout addEmailAction = (RelativeLayout) ViewUtils.findViewInActivity(R.id.addEmailAction, this);

            AppUtils.tintImage((ImageView) ViewUtils.findViewInActivity(R.id.addSmsIcon, this), R.color.darkGrey);
            AppUtils.tintImage((ImageView) ViewUtils.findViewInActivity(R.id.addUserEmailIcon, this), R.color.darkGrey);

            // The listeners are registered before the GET_SUBSCRIPTIONS post below, so any events
            // answering that request can reach handleEvent.
            model = new NotificationSettingsNavigation(this);
            model.addClassListener(MessagingEvent.class, this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(NotificationSubscriptionEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(PermissionEvent.class, this);

            PermissionManager.attach(this);

            // Each add action posts an event that handleEvent answers by opening a dialog, not by
            // subscribing directly.
            ViewBinder.bindClick(addSmsAction, NotificationSubscriptionEvent.REQUEST_SMS);
            ViewBinder.bindClick(addEmailAction, NotificationSubscriptionEvent.REQUEST_EMAIL);

            // This expects a logged-in user; if getCurrentUser returned null, the getTopicArn call
            // would throw.
            DeltaUser loggedInUser = DeltaManager.getInstance().getCurrentUser();

            model.postEnum(MessagingEvent.GET_SUBSCRIPTIONS, loggedInUser.getTopicArn());
        }
    }

    /**
     * Builds one list row for a subscription: a tinted icon, the endpoint text, and a selector
     * background so the click shows feedback. A click posts SELECT_SUBSCRIPTION carrying the item.
     * The endpoint written into subscriptionValue is what REMOVE_SUBSCRIPTION_FROM_LIST compares
     * against, so the two must stay in step.
     */
    private View createSubscriptionRow(SubscriptionItem item)
    {
        View row = ViewUtils.inflateLayout(NotificationSettingsActivity.this, R.layout.subscription_item);

        ImageView icon = (ImageView) ViewUtils.findView(R.id.userIcon, row);
        AppUtils.tintImage(icon, R.color.darkGrey);

        TextView value = (TextView) ViewUtils.findView(R.id.subscriptionValue, row);
        value.setText(item.getEndPoint());

        row.setClickable(true);
        row.setEnabled(true);
        row.setBackground(ContextCompat.getDrawable(NotificationSettingsActivity.this, R.drawable.light_grey_selector_background));

        ViewBinder.bindClick(row, NotificationSubscriptionEvent.SELECT_SUBSCRIPTION, item);

        return row;
    }

    @Override
    public boolean handleEvent(Event event)
    {

        // A null result means the event belongs to another enum class, so control falls through to
        // the PermissionEvent check below.
        NotificationSubscriptionEvent subscriptionEvent = event.getTypeAs(NotificationSubscriptionEvent.class);
        if (subscriptionEvent != null) {
            switch(subscriptionEvent) {

                // Opens a dialog with an email-typed field and the keyboard shown. OK posts
                // SUBSCRIBE_EMAIL with the text exactly as typed; this method only reacts
                // afterwards if INVALID_EMAIL arrives.
                case REQUEST_EMAIL:

                    final CustomDialog.Builder builder = new CustomDialog.Builder(NotificationSettingsActivity.this, R.layout.custom_dialog_layout);

                    final CustomEditText emailText = new CustomEditText(this);
                    emailText.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
                    emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    emailText.setUnderlineColor(R.color.deltaRed);

                    builder.setCustomView(emailText);
                    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            model.postEnum(NotificationSubscriptionEvent.SUBSCRIBE_EMAIL, emailText.getText().toString());
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    CustomDialog alert = builder.create();

                    // The window is null-checked before the soft input mode is set.
                    // SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as the dialog appears.
                    Window window = alert.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }

                    alert.show();

                    return true;

                // Shows a two-item chooser with nothing preselected (-1). Index 0 means pick from
                // contacts and index 1 means type a number. Cancel sits in the positive button
                // slot with a null listener, so it only closes the chooser.
                case REQUEST_SMS:

                    CustomDialog.Builder chooserBuilder = new CustomDialog.Builder(NotificationSettingsActivity.this, R.layout.custom_dialog_layout);
                    final String[] chooserItems = new String[] {
                            getString(R.string.choose_from_contacts),
                            getString(R.string.enter_new_number)};

                    chooserBuilder.setPositiveButton(R.string.cancel, null);
                    chooserBuilder.setSingleChoiceLayout(R.layout.single_choice_layout_reduced_size);
                    chooserBuilder.setSingleChoiceItems(chooserItems, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chooser is dismissed first, so the number dialog or the
                            // permission prompt never stacks on top of it.
                            dialog.dismiss();

                            if (which == 1) {

                                final CustomDialog.Builder numberBuilder = new CustomDialog.Builder(NotificationSettingsActivity.this, R.layout.custom_dialog_layout);

                                final CustomEditText numberText = new CustomEditText(NotificationSettingsActivity.this);
                                numberText.setTextColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.darkGrey));
                                numberText.setInputType(InputType.TYPE_CLASS_PHONE);
                                numberText.setUnderlineColor(R.color.deltaRed);

                                numberBuilder.setCustomView(numberText);
                                numberBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        model.postEnum(NotificationSubscriptionEvent.SUBSCRIBE_SMS, numberText.getText().toString());
                                        dialog.dismiss();
                                    }
                                });

                                numberBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                final CustomDialog alert = numberBuilder.create();

                                // Pressing the keyboard's Done action, or an Enter key-down,
                                // submits the number the same way the OK button does. Returning
                                // false leaves the event to the default editor handling.
                                numberText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                            alert.dismiss();
                                            model.postEnum(NotificationSubscriptionEvent.SUBSCRIBE_SMS, numberText.getText().toString());
                                        }
                                        return false;
                                    }
                                });

                                Window window = alert.getWindow();
                                if (window != null) {
                                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                }

                                alert.show();

                            } else if (which == 0) {
                                // Picking from contacts first asks for READ_CONTACTS. The picker
                                // itself opens only when ALL_PERMISSIONS_GRANTED comes back, in
                                // the second switch below.
                                model.postEnum(PermissionEvent.REQUEST_PERMISSIONS, Permission.READ_CONTACTS);
                            }
                        }
                    });

                    chooserBuilder.show();

                    return true;

                case CHOOSE_FROM_CONTACTS:

                    // Limiting the pick to the phone content type makes the returned URI point at
                    // a phone row, which is what lets onActivityResult read its NUMBER column.
                    // Request code 9284 must match the check in onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 9284);

                    return true;

                case INVALID_SMS:

                    Toast.makeText(NotificationSettingsActivity.this, R.string.invalid_phone, Toast.LENGTH_LONG).show();

                    return true;

                case INVALID_EMAIL:

                    Toast.makeText(NotificationSettingsActivity.this, R.string.invalid_email, Toast.LENGTH_LONG).show();

                    return true;

                case NOTIFICATION_METHOD_REQUIRED:

                    // The same event shows a different message depending on whether the screen
                    // runs as a setup step or as ordinary settings.
                    Toast.makeText(NotificationSettingsActivity.this, isDeviceSetupStep ? R.string.notification_method_required : R.string.cannot_remove_only_subscription, Toast.LENGTH_LONG).show();

                    return true;

                case ADD_EMAIL_ROW:

                    // Argument 0 is expected to be a SubscriptionItem; any other type makes this
                    // cast throw ClassCastException.
                    SubscriptionItem newEmailRow = (SubscriptionItem) event.getArg(0);

                    emailLayout.addView(createSubscriptionRow(newEmailRow));

                    return true;

                case ADD_SMS_ROW:

                    SubscriptionItem newSmsRow = (SubscriptionItem) event.getArg(0);

                    smsLayout.addView(createSubscriptionRow(newSmsRow));

                    return true;

                // Picks the email or SMS container by the item's type, then compares each child's
                // subscriptionValue text with the item's endpoint. Children without that view are
                // passed over.
                case REMOVE_SUBSCRIPTION_FROM_LIST:

                    SubscriptionItem removeItem = (SubscriptionItem) event.getArg(0);

                    LinearLayout layout = (removeItem.getType() == SubscriptionItem.SubscriptionType.EMAIL) ? emailLayout : smsLayout;

                    for(int i = 0; i < layout.getChildCount(); i++) {

                        View v = layout.getChildAt(i);

                        CustomTextView textView = (CustomTextView) ViewUtils.findView(R.id.subscriptionValue, v);

                        if (textView != null && textView.getText().toString().equals(removeItem.getEndPoint())) {
                            layout.removeView(v);
                        }
                    }

                    return true;
                default:
                    break;
            }
        }

        PermissionEvent permissionEvent = event.getTypeAs(PermissionEvent.class);
        if (permissionEvent != null) {
            // Only ALL_PERMISSIONS_GRANTED is handled here; any other permission outcome falls
            // through, and the method returns false.
            switch (permissionEvent) {

                case ALL_PERMISSIONS_GRANTED:

                    // Opens the contact picker and logs entry to the contact-search screen. The
                    // matching EXIT_SCREEN is logged only after a successful pick in
                    // onActivityResult.
                    model.postEnum(NotificationSubscriptionEvent.CHOOSE_FROM_CONTACTS);

                    AnalyticsScreenEvent enterEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NOTIFICATION_SETTINGS_SEARCH_CONTACTS);
                    DeltaManager.getInstance().getCloudRepository().logEvent(enterEvent);

                    return true;

                default:
                    break;
            }
        }
        // Returning false reports the event as not handled by this activity.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The raw request result is forwarded so the model's permission handling sees the user's
        // answer.
        model.postEnum(PermissionEvent.HANDLE_PERMISSION_REQUEST_RESULT, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded to the model first. Results for request codes other
        // than 9284 get no further handling here.
        model.postEnum(PermissionEvent.HANDLE_ACTIVITY_REQUEST_RESULT, requestCode, resultCode, data);

        if (requestCode == 9284) {

            if (resultCode == RESULT_OK) {
                // Queries the picked URI and reads the NUMBER column from the cursor's first row,
                // then closes the cursor. If the query returns a null cursor, number stays empty.
                Uri contactData = data.getData();
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                String number = "";
                if (c != null) {
                    c.moveToNext();
                    number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    c.close();
                }

                if (number.equals("")) {
                    model.postEnum(NotificationSubscriptionEvent.INVALID_SMS);
                }

                model.postEnum(NotificationSubscriptionEvent.SUBSCRIBE_SMS, number);

                // The exit event is logged only for RESULT_OK, so a cancelled pick logs no exit.
                AnalyticsScreenEvent event = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NOTIFICATION_SETTINGS_SEARCH_CONTACTS);
                DeltaManager.getInstance().getCloudRepository().logEvent(event);
            }
        }
    }
}
