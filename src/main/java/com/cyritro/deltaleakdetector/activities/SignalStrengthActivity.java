/*
 * Shows how strong the device's Wi-Fi signal is and lets the user continue. onManagerCreate builds
 * the view, binds the next button to RssiEvent.CONTINUE and registers this activity with a
 * SignalStrengthModel for RSSI, push-message and disconnect events, which handleEvent then
 * receives. Each successful RSSI result is fed into an RssiAverager, and the value it returns
 * picks the good or weak text and icon. A failed reading shows a toast. A disconnect opens at most
 * one dialog, and closing it asks the model to go back to the dashboard.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.a.dialog.CustomDialog;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.a.a.event.Event;
import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.RssiEvent;
import com.cyritro.deltaleakdetector.model.RssiAverager;
import com.cyritro.deltaleakdetector.model.SignalStrengthModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class SignalStrengthActivity extends BaseActivity<SignalStrengthModel> {

    /**
     * These labels are static, so every instance shares them; they are loaded from string
     * resources during setup.
     */
    private static String weakSignalText;
    private static String goodSignalText;
    private CustomButton nextButton;
    private CustomTextView signalQualityTextView;
    private ImageView wifiStrengthIcon;
    /**
     * Kept for the activity's lifetime, so each reading is combined with the earlier ones rather
     * than judged alone.
     */
    private RssiAverager signalQualityCalculator;

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        super.onManagerCreate(savedInstanceState);
        // Setup runs only when the base class reports that the screen was not restored from a
        // bundle.
        if (!restoredFromBundle) {
            setContentView(R.layout.activity_signal_strength);
            weakSignalText = getString(R.string.weak_signal);
            goodSignalText = getString(R.string.good_signal);
            nextButton = (CustomButton) ViewUtils.findViewInActivity(R.id.nextButton, this);
            ViewBinder.bindClick((View) nextButton, (Enum) RssiEvent.CONTINUE);
            signalQualityTextView = (CustomTextView) ViewUtils.findViewInActivity(R.id.signalQualityTextView, this);
            wifiStrengthIcon = (ImageView) ViewUtils.findViewInActivity(R.id.wifiStrengthIcon, this);
            signalQualityCalculator = new RssiAverager();

            model = new SignalStrengthModel(this);
            model.addClassListener(RssiEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);

        }
    }

    @Override
    public boolean handleEvent(Event event) {
        // A null result means the event is of another class, so control falls through to the
        // disconnect check.
        RssiEvent rssiEvent = event.getTypeAs(RssiEvent.class);
        if (rssiEvent != null) {
            switch (rssiEvent) {
                case GET_RSSI_RESULT:
                    // Argument 0 is the success flag and argument 1 carries the
                    // WifiConfigResponse, which is read only on success. For example, if addSample
                    // returns 42 the check icon and good text appear, while 29 gives the alert
                    // icon and weak text.
                    if ((Boolean) event.getArg(0)) {
                        WifiConfigResponse rssiResult = (WifiConfigResponse) event.getArg(1);
                        // quality of 30 or more counts as a good signal
                        if (signalQualityCalculator.addSample(rssiResult) >= 30) {
                            signalQualityTextView.setText(goodSignalText);
                            wifiStrengthIcon.setImageResource(R.drawable.icon_check_large);
                        } else {
                            signalQualityTextView.setText(weakSignalText);
                            wifiStrengthIcon.setImageResource(R.drawable.icon_alert_large);
                        }
                    } else {
                        Toast.makeText(this, "Failed to get RSSI value from the device", Toast.LENGTH_LONG).show();
                    }
                    // The result is marked as consumed whether the reading succeeded or not.
                    return true;
            }
        }

        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);
        if (disconnectEvent != null) {
            switch (disconnectEvent) {
                case RECEIVED_DISCONNECT:
                    // Keeps dialogs from stacking: a new one opens only while the screen is active
                    // and no earlier dialog is still showing.
                    if (model.isScreenActive() && (disconnectDialog == null || !disconnectDialog.isShowing())) {
                        disconnectDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener() {
                            @Override
                            public void onClose() {
                                model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
                            }
                        });
                    }
                    return true;
            }
        }
        // Anything not matched above, such as push messages, is reported as unhandled.
        return false;
    }

    /**
     * The last disconnect dialog shown; it stays null until the first disconnect.
     */
    private CustomDialog disconnectDialog;

}
