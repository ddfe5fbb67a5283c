/*
 * Shows where to place the device for the appliance chosen by an ordinal extra, and holds the
 * screen while setup continues. Continue posts SetupDialogEvent.CONTINUE, which shows a spinner
 * and blocks further taps until CLEAR_SPINNER arrives. A received disconnect or
 * SHOW_FAILED_SETUP_DIALOG hides the spinner and shows a DisconnectDialog. Closing that dialog
 * posts POP_BACK_TO_DASH.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.SetupDialogEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.PlacementTipModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class PlacementTipActivity extends BaseActivity<PlacementTipModel> {

    private CustomButton continueButton;
    private RelativeLayout spinner;

    /**
     * Kept so that a second failure or disconnect does not open another dialog while one is
     * already showing.
     */
    private CustomDialog dialog;


    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);

        if (!restoredFromBundle) {
            setContentView(R.layout.activity_placement_tip);

            spinner = (RelativeLayout) ViewUtils.findViewInActivity(R.id.waiting_spinner, this);
            spinner.setVisibility(View.GONE);

            // The ordinal indexes ApplianceType.values(), and the default of 0 selects the first
            // constant. An ordinal outside the array throws ArrayIndexOutOfBoundsException.
            int defaultApplianceOrdinal = getIntent().getIntExtra("useCaseOrdinal", 0);

            ApplianceType applianceType = ApplianceType.values()[defaultApplianceOrdinal];

            ImageView placementImage = (ImageView) ViewUtils.findViewInActivity(R.id.placementImage, this);
            placementImage.setImageResource(applianceType.getPlacementRes());

            continueButton = (CustomButton) ViewUtils.findViewInActivity(R.id.nextButton, this);
            continueButton.setClickable(true);

            ViewBinder.bindClick(continueButton, SetupDialogEvent.CONTINUE);

            model = new PlacementTipModel(this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(SetupDialogEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);

        }

    }

    /**
     * Shows the dialog only while the model reports the screen as active and no earlier dialog is
     * still showing. Two triggers in a row therefore produce at most one dialog.
     */
    private void showPopBackDialog()
    {
        if (model.isScreenActive() && (dialog == null || !dialog.isShowing())) {
            dialog = DisconnectDialog.show(this, new DisconnectDialog.Listener() {
                @Override
                public void onClose()
                {
                    model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
                }
            });
        }
    }

    @Override
    public boolean handleEvent(Event event)
    {

        // DisconnectEvent is checked before SetupDialogEvent. For one event, only the first
        // matching handled case runs, because each case returns true.
        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);

        if (disconnectEvent != null) {
            switch (disconnectEvent) {

                case RECEIVED_DISCONNECT:
                    spinner.setVisibility(View.GONE);
                    showPopBackDialog();
                    return true;
                default:
                    break;
            }
        }

        SetupDialogEvent setupDialogEvent = event.getTypeAs(SetupDialogEvent.class);

        if (setupDialogEvent != null) {
            switch(setupDialogEvent) {
                case SHOW_FAILED_SETUP_DIALOG:
                    spinner.setVisibility(View.GONE);
                    showPopBackDialog();
                    return true;
                // Making the button unclickable stops repeated CONTINUE posts while waiting. Only
                // CLEAR_SPINNER makes it clickable again.
                case CONTINUE:
                    spinner.setVisibility(View.VISIBLE);
                    continueButton.setClickable(false);
                    return true;
                case CLEAR_SPINNER:
                    spinner.setVisibility(View.GONE);
                    continueButton.setClickable(true);
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

}
