/*
 * Shows progress while the app connects over BLE to the detector named by the
 * "leakDetectorPairingId" extra, using the label the BLE manager holds for that id. A frame
 * animation runs on the detector image. Events from DevicePairingPresenter drive the screen: setup
 * failures open alerts that back out through the presenter, a proximity problem shows a toast, a
 * failed detector creation shows an error, and a disconnect opens a dialog whose close posts
 * POP_BACK_TO_DASH. A successful CREATE_DETECTOR_RESULT is only marked handled.
 */
package com.cyritro.deltaleakdetector.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.CloudException;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.DeviceSetupEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.model.DevicePairingPresenter;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class DeviceSetupBLEConnectingActivity extends BaseActivity<DevicePairingPresenter>
{

    private ImageView leakDetectorImageView;

    private TextView connectTitleView;

    /**
     * Holds the disconnect dialog so a repeated disconnect can be checked against it.
     */
    private CustomDialog connectingDialog;

    @Override
    public void onManagerCreate(Bundle extras)
    {
        super.onManagerCreate(extras);

        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_device_connecting_ble);

            String uuid = getIntent().getStringExtra("leakDetectorPairingId");
            // Assumes the BLE manager knows a device for this pairing id.
            String deviceName = DeltaManager.getInstance().getBleManager().getDevice(uuid).getLabel();
            connectTitleView = ViewUtils.findViewInActivity(R.id.connectTitle, this);
            // The title is the connecting string followed directly by the device label and "...".
            String title = getString(R.string.connecting_to_device) + deviceName + "...";
            connectTitleView.setText(title);

            leakDetectorImageView = ViewUtils.findViewInActivity(R.id.leakDetectorImageView, this);

            // Listens for setup, detector-config and disconnect events; handleEvent has a branch
            // for each class.
            model = new DevicePairingPresenter(this);
            model.addClassListener(DeviceSetupEvent.class, this);
            model.addClassListener(DetectorConfigEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);
        }

    }

    /**
     * The animation is started once the window has focus rather than during creation, when the
     * drawable may not yet be attached to a window. The layout must give the image an
     * AnimationDrawable background, or the cast throws ClassCastException.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        AnimationDrawable anim = (AnimationDrawable) leakDetectorImageView.getBackground();
        anim.start();
    }

    /**
     * Error alerts pass -1 as the title id.
     */
    private void showErrorMessage(int messageId)
    {
        showAlert(-1, messageId);
    }

    /**
     * Any button in the alert calls the presenter's onBackPressed, so every error shown here
     * leaves the connecting screen.
     */
    private void showAlert(int titleId, int messageId)
    {
        AlertDialogs.showChoiceDialog(this, titleId, messageId, false, false, new DialogHelper.ButtonCallback()
        {
            @Override
            public void onSelect(String s)
            {
                model.onBackPressed();
            }
        });
    }

    @Override
    protected boolean handleEvent(Event ev)
    {
        boolean handled = false;

        DeviceSetupEvent setupEvent = ev.getTypeAs(DeviceSetupEvent.class);
        if (setupEvent != null)
        {
            switch (setupEvent)
            {
                case DEVICE_CONNECTION_FAILED:
                    showErrorMessage(R.string.failed_to_connect_to_device);
                    handled = true;
                    break;
                case WRITING_DEVICE_ENDPOINT_FAILED:
                    showErrorMessage(R.string.failed_to_write_endpoint);
                    handled = true;
                    break;
                case WRITING_CERT_ARN_FAILED:
                    showErrorMessage(R.string.failed_to_write_cert_arn);
                    handled = true;
                    break;
                case NOT_ENOUGH_BATTERY:
                    showErrorMessage(R.string.setup_low_battery_warning);
                    handled = true;
                    break;
                case MOVE_CLOSER_TO_DEVICE:
                    // A proximity warning is only a short toast; the connection attempt is not
                    // abandoned here.
                    Toast.makeText(this, R.string.proximity_warning, Toast.LENGTH_SHORT).show();
                    handled = true;
                    break;
                case NEED_TO_FACTORY_RESET:
                    // Unlike the other errors, the factory-reset case shows a titled alert.
                    showAlert(R.string.firmware_update_title_ugh, R.string.need_to_factory_reset);
                    handled = true;
                    break;
            }
        }

        DetectorConfigEvent configEvent = ev.getTypeAs(DetectorConfigEvent.class);
        if (configEvent != null)
        {
            switch (configEvent)
            {
                case CREATE_DETECTOR_RESULT:
                    // Argument 0 is the success flag, and on failure argument 1 holds the
                    // exception. Both exception kinds show the same create-endpoint message.
                    boolean success = ev.getArg(0);
                    if (!success)
                    {
                        Exception e = ev.getArg(1);
                        if (e instanceof CloudException)
                        {
                            showErrorMessage(R.string.failed_to_create_endpoint);
                        } else
                        {
                            showErrorMessage(R.string.failed_to_create_endpoint);
                        }
                    }
                    handled = true;
                    break;
            }
        }

        DisconnectEvent disconnectEvent = ev.getTypeAs(DisconnectEvent.class);
        if (disconnectEvent != null)
        {
            switch (disconnectEvent)
            {
                case RECEIVED_DISCONNECT:
                    // Disconnects that arrive while the screen is inactive are marked handled
                    // without showing anything.
                    if (model.isScreenActive())
                    {
                        // isShowing keeps a repeated RECEIVED_DISCONNECT from opening a second dialog
                        if (connectingDialog == null || !connectingDialog.isShowing())
                        {
                            connectingDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener()
                            {
                                @Override
                                public void onClose()
                                {
                                    model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
                                }
                            });
                        }
                    }
                    handled = true;
                    break;
            }
        }


        return handled;
    }
}
