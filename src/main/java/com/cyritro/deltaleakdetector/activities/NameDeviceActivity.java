/*
 * Lets the user name a leak detector, either during setup or when renaming an existing one. The
 * intent extras pick the mode: useCaseOrdinal selects the ApplianceType whose label seeds the name
 * field. When updating is true, the name of the LeakDetector passed as detector is used instead. A
 * non-blank name is posted as UPDATE_DETECTOR_WITH_NAME, and handleEvent shows a waiting spinner
 * and disables Next on that event until a failure or UPDATE_LEAK_DETECTOR_RESULT restores them. A
 * disconnect shows at most one dialog at a time, and closing it posts POP_BACK_TO_DASH.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorNameEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.NameDeviceNavigation;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class NameDeviceActivity extends BaseActivity<NameDeviceNavigation>
{
    private CustomButton nextButton;
    private CustomEditText deviceNameEditText;
    private RelativeLayout waitingSpinner;
    private CustomDialog disconnectDialog;
    
    
    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);

        if(restoredFromBundle == false)
        {
            setContentView(R.layout.activity_name_device);

            waitingSpinner = ViewUtils.findViewInActivity(R.id.waiting_spinner, this);

            Bundle extras = getIntent().getExtras();
            // A missing extra defaults to 0, the first ApplianceType; for example, ordinal 2 picks
            // values()[2], so the sender must pass an ordinal of this same enum.
            int useCaseOrdinal = extras.getInt("useCaseOrdinal", 0);
            ApplianceType useCase = ApplianceType.values()[useCaseOrdinal];
            // Only read when updating is true, to seed the field with the current device name.
            final LeakDetector leakDetector = extras.getParcelable("detector");
            boolean updating = extras.getBoolean("updating", false);

            nextButton = ViewUtils.findViewInActivity(R.id.nextButton, this);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deviceNameEditText is assigned further down; this listener reads it only at
                    // click time, after setup has finished.
                    submitDeviceName(deviceNameEditText.getText().toString());
                }
            });

            // In update mode the button reads Done instead of its layout text.
            if(updating)
            {
                nextButton.setText(R.string.done);
            }

            deviceNameEditText = ViewUtils.findViewInActivity(R.id.deviceNameEditText, this);

            // Clear the text first, then append the use case's default name or the current device name when updating
            deviceNameEditText.setText("");

            if(!updating)
            {
                deviceNameEditText.append(getString(useCase.getLabelRes()) + "");
            }
            else
            {
                deviceNameEditText.append(leakDetector.getDeviceName());
            }

            deviceNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if(v.equals(deviceNameEditText))
                    {
                        // Done submits only while Next is enabled, so the keyboard cannot resubmit
                        // while a name write is pending.
                        if(actionId == EditorInfo.IME_ACTION_DONE && nextButton.isEnabled())
                        {
                            submitDeviceName(deviceNameEditText.getText().toString());
                        }
                    }

                    // Returning false leaves the action unconsumed, so the default Done handling
                    // still runs.
                    return false;
                }
            });

            model = new NameDeviceNavigation(this);
            model.addClassListener(DetectorNameEvent.class, this);
            model.addClassListener(HomeDataEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);
        }
    }

    @Override
    public boolean handleEvent(Event event)
    {
        DetectorNameEvent detectorNameEvent = event.getTypeAs(DetectorNameEvent.class);

        if(detectorNameEvent != null)
        {
            switch(detectorNameEvent)
            {
                case GETTING_DEVICE_INFO_FAILED:
                {
                    // Both failures show a message, hide the spinner and re-enable Next so the
                    // user can try again.
                    AlertDialogs.showTitledMessage(this, -1, R.string.failed_to_read_device_info);
                    waitingSpinner.setVisibility(View.GONE);
                    nextButton.setEnabled(true);
                    return true;
                }
                case WRITING_NAME_FAILED:
                {
                    AlertDialogs.showTitledMessage(this, -1, R.string.failed_to_write_device_name);
                    waitingSpinner.setVisibility(View.GONE);
                    nextButton.setEnabled(true);
                    return true;
                }
                case UPDATE_DETECTOR_WITH_NAME:
                    // With the spinner shown and Next disabled, a second submission is blocked
                    // until a result arrives.
                    waitingSpinner.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(false);
                    return true;
            }
        }

        HomeDataEvent homeDataEvent = event.getTypeAs(HomeDataEvent.class);

        if(homeDataEvent != null)
        {
            switch(homeDataEvent)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                {
                    waitingSpinner.setVisibility(View.GONE);
                    nextButton.setEnabled(true);
                    // This case breaks instead of returning, so the event falls through to the
                    // disconnect check and the method returns false.
                    break;
                }
            }
        }

        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);

        if(disconnectEvent != null)
        {
            switch(disconnectEvent)
            {
                case RECEIVED_DISCONNECT:
                {
                    // Disconnects are ignored while the screen is inactive, but they are still
                    // reported as handled.
                    if(model.isScreenActive())
                    {
                        // No new dialog opens while one is already showing, so repeated
                        // disconnects do not stack dialogs.
                        if(disconnectDialog == null || !disconnectDialog.isShowing())
                        {
                            disconnectDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener() {
                                @Override
                                public void onClose() {
                                    model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
                                }
                            });
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private boolean submitDeviceName(String s)
    {
        // Blank input never reaches the model and gets an invalid-name dialog instead; the return
        // value tells whether the name was posted.
        boolean isValid = AppUtils.isNotBlank(s);

        if(isValid)
        {
            model.postEnum(DetectorNameEvent.UPDATE_DETECTOR_WITH_NAME, s);
        }
        else
        {
            AlertDialogs.showTitledMessage(this, R.string.name_invalid_dialog_title, R.string.name_invalid_dialog_message);
        }

        return isValid;
    }
}
