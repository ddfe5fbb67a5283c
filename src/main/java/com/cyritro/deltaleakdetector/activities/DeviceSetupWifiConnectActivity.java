/*
 * Shows progress while the detector joins the Wi-Fi network named by the "wifiSsid" extra, with a
 * frame animation on the detector image. WifiSetupPresenter reports a failed connection, which
 * opens a timeout alert that backs out of the activity, and a disconnect, which opens a dialog
 * whose close posts POP_BACK_TO_DASH. The field timeoutDialog is shared by both dialogs, so each
 * path checks what it currently holds before showing anything.
 */
package com.cyritro.deltaleakdetector.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.WifiConnectEvent;
import com.cyritro.deltaleakdetector.model.WifiSetupPresenter;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class DeviceSetupWifiConnectActivity extends BaseActivity<WifiSetupPresenter>
{


    private ImageView leakDetectorImageView;

    /**
     * Holds whichever dialog was assigned last, either the timeout alert or the disconnect dialog.
     */
    private CustomDialog timeoutDialog;

    @Override
    public void onManagerCreate(Bundle extras)
    {
        super.onManagerCreate(extras);

        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_device_setup_wifi_connect);

            String ssid = getIntent().getStringExtra("wifiSsid");
            TextView wifiConnectTextView = ViewUtils.findViewInActivity(R.id.wifiConnectTextView, this);
            // The text is the connecting string followed directly by the SSID and "...".
            String connectingTo = getString(R.string.connecting_to_device) + ssid + "...";
            wifiConnectTextView.setText(connectingTo);

            leakDetectorImageView = ViewUtils.findViewInActivity(R.id.leakDetectorImageView, this);

            model = new WifiSetupPresenter(this);
            model.addClassListener(WifiConnectEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);
        }


    }

    /**
     * Same focus-time animation start as the BLE screen; the background must be an
     * AnimationDrawable for the cast to succeed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        AnimationDrawable anim = (AnimationDrawable) leakDetectorImageView.getBackground();
        anim.start();
    }

    private void showTimeoutDialog()
    {
        // The first failure builds the alert. Later failures re-show the stored dialog if it is
        // hidden, and do nothing while it is showing.
        if (timeoutDialog == null)
        {
            timeoutDialog = AlertDialogs.showChoiceDialog(this, -1, R.string.wifi_connection_timeout, false, false, new DialogHelper.ButtonCallback()
            {
                @Override
                public void onSelect(String s)
                {
                    // This dialog backs out through the activity's own onBackPressed rather than
                    // the presenter's.
                    DeviceSetupWifiConnectActivity.this.onBackPressed();
                }
            });
        }
        else if (!timeoutDialog.isShowing())
        {
            timeoutDialog.show();
        }
    }

    @Override
    protected boolean handleEvent(Event ev)
    {
        boolean handled = false;

        WifiConnectEvent wev = ev.getTypeAs(WifiConnectEvent.class);
        if (wev != null)
        {
            switch(wev)
            {
                case FAILED_TO_CONNECT_WIFI:
                    showTimeoutDialog();
                    handled = true;
                    break;
            }
        }

        DisconnectEvent dev = ev.getTypeAs(DisconnectEvent.class);
        if (dev != null)
        {
            switch (dev)
            {
                case RECEIVED_DISCONNECT:
                    if (model.isScreenActive())
                    {
                        // Skips opening a new dialog while any dialog held in the field is
                        // showing, whether timeout or disconnect.
                        if (timeoutDialog == null || !timeoutDialog.isShowing())
                        {
                            timeoutDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener()
                            {
                                @Override
                                public void onClose()
                                {
                                    // Closing the disconnect dialog posts POP_BACK_TO_DASH.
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
