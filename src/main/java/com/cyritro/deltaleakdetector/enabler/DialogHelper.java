/*
 * Shows the Bluetooth and location prompts as choice dialogs and turns the pressed button into a
 * DialogListener call. Every method passes its own message resource to
 * AlertDialogs.showChoiceDialog with the same remaining arguments. Each also passes a callback
 * that compares the button text with the localized okay and cancel strings. A matching button
 * calls onOkay or onCancel; any other text is ignored.
 */
package com.cyritro.deltaleakdetector.enabler;

import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.BaseActivity;
import com.cyritro.deltaleakdetector.view.AlertDialogs;

public class DialogHelper
{

    /**
     * The listener is called with no null check, so it must be non-null by the time a matching
     * button is pressed.
     */
    public static void showBleNeedsEnablingDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.ble_needs_enabling, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String button)
            {
                // Buttons are told apart only by their displayed text, so the labels must equal
                // the okay and cancel strings in the current locale. A null button text would
                // throw here.
                if (button.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (button.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    public static void showBleRequiredDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.ble_required, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    /**
     * Shows the same message as showLocationPermissionDialog, so either method can be used for the
     * permission prompt.
     */
    public static void showLocationPermissionNeededDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.location_permission_needed, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    /**
     * Shows the same message as showLocationPermissionsAndServicesNeededDialog, so callers get
     * identical dialogs from both methods.
     */
    public static void showLocationPermissionsAndServicesDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.location_permissions_and_services_needed, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    public static void showLocationPermissionsAndServicesNeededDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.location_permissions_and_services_needed, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    public static void showLocationPermissionDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.location_permission_needed, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    public static void showLocationServicesNeededDialog(final BaseActivity activity, final DialogListener listener)
    {
        AlertDialogs.showChoiceDialog(activity, -1, R.string.location_services_needed, false, false, new ButtonCallback()
        {
            @Override
            public void onSelect(String text)
            {
                if (text.equals(activity.getString(R.string.okay)))
                    listener.onOkay();
                else if (text.equals(activity.getString(R.string.cancel)))
                    listener.onCancel();
            }
        });
    }

    /**
     * Callers implement this to react to okay or cancel. Neither method takes arguments, so a
     * listener shared between several of these dialogs can't tell which dialog fired.
     */
    public interface DialogListener
    {
        void onCancel();

        void onOkay();
    }

}
