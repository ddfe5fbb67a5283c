/*
 * Shows the signed-in user's first and last name and offers rows for editing either name, changing
 * the password and signing out. onManagerCreate builds the views only when the activity was not
 * restored from a bundle, binds each row's click to an AccountUpdateEvent or CognitoEvent, and
 * creates the AccountNavigation model, which delivers those event classes back to handleEvent. A
 * name row opens the dialog from showNameDialog; confirming it writes the new name into the
 * current DeltaUser and posts UPDATE_USER_NAME. The UPDATE_USER_NAME_RESULT reply then refreshes
 * both labels or shows a failure alert, and screen enter and exit events are logged to the cloud
 * repository around the dialog.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.ProfileField;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.AccountUpdateEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.AccountNavigation;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class AccountInformationActivity extends BaseActivity<AccountNavigation> {

    /**
     * These view fields are assigned only in onManagerCreate, and only when it is not restoring
     * from a bundle.
     */
    private RelativeLayout firstNameLayout;
    private RelativeLayout lastNameLayout;
    private CustomTextView firstNameTextView;
    private CustomTextView lastNameTextView;


    private RelativeLayout changePasswordLayout;

    private CustomButton logoutButton;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);
        // On the restored path this method sets no layout, binds no views and creates no model.
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_account_info);

            // The current user is read once to fill the labels; after this they change only
            // through the UPDATE_USER_NAME_RESULT branch of handleEvent.
            DeltaUser user = DeltaManager.getInstance().getCurrentUser();

            firstNameLayout = ViewUtils.findViewInActivity(R.id.firstNameLayout, this);
            // handleEvent answers UPDATE_FIRST_NAME by opening the name dialog for
            // ProfileField.FIRST_NAME; the last-name row below works the same way with
            // UPDATE_LAST_NAME.
            ViewBinder.bindClick(firstNameLayout, AccountUpdateEvent.UPDATE_FIRST_NAME);

            // The label is looked up inside its row layout rather than in the whole activity.
            firstNameTextView = ViewUtils.findView(R.id.firstNameTextView, firstNameLayout);
            firstNameTextView.setText(user.getFirstName());

            lastNameLayout = ViewUtils.findViewInActivity(R.id.lastNameLayout, this);
            ViewBinder.bindClick(lastNameLayout, AccountUpdateEvent.UPDATE_LAST_NAME);

            lastNameTextView = ViewUtils.findView(R.id.lastNameTextView, lastNameLayout);
            lastNameTextView.setText(user.getLastName());

            changePasswordLayout = ViewUtils.findViewInActivity(R.id.changePasswordLayout, this);
            // handleEvent has no case for CHANGE_PASSWORD or SIGN_OUT and returns false for both.
            ViewBinder.bindClick(changePasswordLayout, AccountUpdateEvent.CHANGE_PASSWORD);

            logoutButton = ViewUtils.findViewInActivity(R.id.logoutButton, this);
            ViewBinder.bindClick(logoutButton, CognitoEvent.SIGN_OUT);

            // The model is created after all bindings, and this activity registers for three event
            // classes, although handleEvent acts only on AccountUpdateEvent and CognitoEvent
            // values.
            model = new AccountNavigation(this);
            model.addClassListener(AccountUpdateEvent.class, this);
            model.addClassListener(CognitoEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
        }
    }

    /**
     * Title and starting text come from the last name only when field is LAST_NAME, and from the
     * first name for any other value. The OK handler, by contrast, writes the first name only for
     * FIRST_NAME and the last name otherwise.
     */
    private void showNameDialog(final ProfileField field)
    {
        int titleId;
        String startingName = DeltaManager.getInstance().getCurrentUser().getFirstName();
        if (field == ProfileField.LAST_NAME)
        {
            startingName = DeltaManager.getInstance().getCurrentUser().getLastName();
            titleId = R.string.last_name;
        }
        else
        {
            titleId = R.string.first_name;
        }
        String title = getString(titleId);
        CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_layout);
        final View dialogView = ViewUtils.inflateLayout(this, R.layout.dialog_name_edit);
        TextView titleTextView = ViewUtils.findView(R.id.nameTitle, dialogView);
        // A colon is appended to the resolved title string.
        titleTextView.setText(title + ":");
        final CustomEditText nameEditText = ViewUtils.findView(R.id.nameField, dialogView);
        nameEditText.setText(startingName);
        // SRC_IN tints the field's background drawable red while keeping the drawable's own shape
        // and alpha.
        nameEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.deltaRed), PorterDuff.Mode.SRC_IN);
        builder.setCustomView(dialogView);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CustomEditText nameField = ViewUtils.findView(R.id.nameField, dialogView);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard must be hidden explicitly because it was forced open with
                // SHOW_FORCED after the dialog was shown. Otherwise it would stay up after the
                // dialog closes.
                inputMethodManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                DeltaUser user = DeltaManager.getInstance().getCurrentUser();
                // The text is taken exactly as typed, with no trimming or empty check, so an empty
                // field is sent as an empty name.
                String newName = nameField.getText().toString();
                // The current DeltaUser is changed in place before being posted together with the
                // field. From here on, the object already reads the new name, whatever the update
                // result.
                if (field == ProfileField.FIRST_NAME)
                {
                    user.setFirstName(newName);
                }
                else
                {
                    user.setLastName(newName);
                }

                model.postEnum(CognitoEvent.UPDATE_USER_NAME, user, field);

                // track analytics event
                final AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NAME_DEVICE_SCREEN);
                DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
                // The analytics action comes from the edited field itself through getChangeAction.
                final AnalyticsEvent analyticsEvent = new AnalyticsEvent(field.getChangeAction());
                DeltaManager.getInstance().getCloudRepository().logEvent(analyticsEvent);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                // track analytics event
                final AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NAME_DEVICE_SCREEN);
                DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
                dialog.dismiss();
            }
        });
        CustomDialog dialog = builder.create();
        dialog.show();

        // Focus moves to the name field and the keyboard is forced open after show; both button
        // handlers hide it again.
        nameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // track analytics event
        final AnalyticsScreenEvent enterEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.NAME_DEVICE_SCREEN);
        // The enter event is logged once the dialog is showing, and each button logs the matching
        // exit event before dismissing.
        DeltaManager.getInstance().getCloudRepository().logEvent(enterEvent);
    }


    /**
     * Returns true only for UPDATE_FIRST_NAME, UPDATE_LAST_NAME and UPDATE_USER_NAME_RESULT. Any
     * other value of either class, and any other event, falls through to false.
     */
    @Override
    protected boolean handleEvent(Event event)
    {
        AccountUpdateEvent accountUpdateEvent = event.getTypeAs(AccountUpdateEvent.class);
        if (accountUpdateEvent != null)
        {
            switch (accountUpdateEvent)
            {
                case UPDATE_FIRST_NAME:
                    showNameDialog(ProfileField.FIRST_NAME);
                    return true;
                case UPDATE_LAST_NAME:
                    showNameDialog(ProfileField.LAST_NAME);
                    return true;
            }
        }

        CognitoEvent cognitoEvent = event.getTypeAs(CognitoEvent.class);
        if (cognitoEvent != null)
        {
            switch (cognitoEvent)
            {
                case UPDATE_USER_NAME_RESULT:
                    // Arg 0 carries the success flag and is unboxed from Boolean.
                    boolean success = (Boolean) event.getArg(0);
                    if (success)
                    {
                        DeltaUser user = DeltaManager.getInstance().getCurrentUser();
                        // Both labels are refreshed from the current user on success, not only the
                        // one that was edited.
                        firstNameTextView.setText(user.getFirstName());
                        lastNameTextView.setText(user.getLastName());
                    }
                    else
                    {
                        AlertDialogs.showTitledMessage(this, -1, R.string.failed_to_update_name);
                    }
                    return true;
            }
        }

        return false;
    }
}
