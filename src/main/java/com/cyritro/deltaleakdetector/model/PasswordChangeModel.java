/*
 * Backs the change-password screen: each field edit arrives as an event and is stored, and then
 * the code re-evaluates whether the reset control is enabled. Reset is allowed only when the
 * current password is non-empty and AppUtils.checkPasswordMatch returns GOOD for the new and
 * confirmation passwords. RESET_PASSWORD checks the new password's strength. It then either posts
 * an error event or hands the saved email and both passwords to the Cognito flow as a
 * RESET_PASSWORD event.
 */
package com.cyritro.deltaleakdetector.model;

import android.text.TextUtils;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.PasswordChangeEvent;

public class PasswordChangeModel extends BaseScreenModel
{

    private String currentPassword;
    private String newPassword;
    private String confirmPassword;

    public PasswordChangeModel(BaseActivity activity)
    {
        super(activity, PasswordChangeEvent.class, AnalyticsScreenEvent.AnalyticsScreenName.CHANGE_PASSWORD_SCREEN);
    }


    @Override
    public boolean handleEnumEvent(Event event)
    {
        PasswordChangeEvent pce = (PasswordChangeEvent) event.getType();
        if (pce != null)
        {
            switch (pce)
            {
                case CURRENT_PASSWORD_UPDATED:
                    currentPassword = (String) event.getArg(0);
                    // Every field change re-runs the check, so editing any field can turn the
                    // reset control off again.
                    updateResetEnabled();
                    return true;
                case NEW_PASSWORD_UPDATED:
                    newPassword = (String) event.getArg(0);
                    updateResetEnabled();
                    return true;
                case CONFIRM_PASSWORD_UPDATED:
                    confirmPassword = (String) event.getArg(0);
                    updateResetEnabled();
                    return true;
                case RESET_PASSWORD:
                    resetPassword();
                    return true;
            }
        }
        return false;
    }

    private void updateResetEnabled()
    {
        // TextUtils.isEmpty treats null and "" alike, so the control stays disabled before the
        // first CURRENT_PASSWORD_UPDATED.
        if (TextUtils.isEmpty(currentPassword))
        {
            setResetEnabled(false);
        } else
        {
            AppUtils.PasswordCheckResult checkResult;
            checkResult = AppUtils.checkPasswordMatch(newPassword, confirmPassword);

            switch (checkResult)
            {
                case GOOD:
                {
                    setResetEnabled(true);
                    break;
                }
                // Any result other than GOOD disables the control.
                default:
                {
                    setResetEnabled(false);
                    break;
                }
            }
        }
    }

    private void setResetEnabled(boolean enabled)
    {
        postEnum(PasswordChangeEvent.ENABLE_RESET, enabled);
    }


    private void resetPassword()
    {
        // Only strength is checked here; whether the new and confirmation passwords match is
        // enforced only through the enabled state that updateResetEnabled sets.
        AppUtils.PasswordCheckResult checkResult = AppUtils.checkPassword(newPassword);

        switch (checkResult)
        {
            case TOO_SHORT:
            {
                postEnum(PasswordChangeEvent.PASSWORD_TOO_SHORT);
                break;
            }
            case NO_NUMBER:
            {
                postEnum(PasswordChangeEvent.PASSWORD_DOESNT_CONTAIN_NUMBER);
                break;
            }
            default:
            {
                // The analytics event is logged when the request is posted, before any result of
                // the password change is known.
                DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.PASSWORD_CHANGED));
                String email = DeltaManager.getInstance().getSavedEmail();
                postEnum(CognitoEvent.RESET_PASSWORD, email, currentPassword, newPassword);
                break;
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        // The passwords are cleared before leaving, so they do not stay in this model after the
        // screen closes.
        currentPassword = null;
        newPassword = null;
        confirmPassword = null;
        super.onBackPressed();
    }

}
