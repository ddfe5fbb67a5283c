/*
 * Lets the user pick an appliance type from a scrolling set of tiles. Setup fills each tile from
 * an ApplianceType, taking its label and icon resources and tinting the icon dark grey. It binds a
 * click that posts UseCaseEvent.USE_CASE_SELECTED with that type to the UseCaseScreenModel. The
 * rows share one item template, so each left or right item is found inside its row by the same
 * child ids. The cancel button and the system back key both go through onBackPressed, which locks
 * the tiles, shows a spinner and hands the back action to the model.
 */
package com.cyritro.deltaleakdetector.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.UseCaseEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.UseCaseScreenModel;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.DisconnectDialog;

public class UseCaseActivity extends BaseActivity<UseCaseScreenModel> {
    /**
     * Each row container is held under two fields, one per side. Each pair is looked up by the
     * same id, so both fields refer to the same view.
     */
    private PercentRelativeLayout washingMachineAndSinkLayout;
    private PercentRelativeLayout rightWashingSinkLayout;
    private PercentRelativeLayout tubShowerAndWaterHeaterLayout;
    private PercentRelativeLayout rightTubWaterHeaterLayout;
    private PercentRelativeLayout toiletAndSumpPumpLayout;
    private PercentRelativeLayout rightToiletSumpPumpLayout;
    private PercentRelativeLayout otherLayout;
    private LinearLayout leftTubShowerLayout;
    private LinearLayout leftWashingMachineLayout;
    private LinearLayout rightSinkLayout;
    private ScrollView useCaseScrollContainer;
    private CustomTextView cancelButton;
    private LinearLayout rightItemTubShowerLayout;
    private LinearLayout leftOtherLayout;
    private LinearLayout rightSumpPumpLayout;
    private LinearLayout leftToiletLayout;
    /**
     * Overlay shown while a back request is in progress; it is hidden during setup.
     */
    private RelativeLayout waitingSpinner;

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle) {
            setContentView(R.layout.activity_use_case);
            waitingSpinner = (RelativeLayout) ViewUtils.findViewInActivity(R.id.waiting_spinner, this);
            // Hidden first so the screen stays usable until back or cancel is pressed.
            waitingSpinner.setVisibility(View.GONE);
            useCaseScrollContainer = (ScrollView) ViewUtils.findViewInActivity(R.id.useCaseScrollContainer, this);
            // findView searches only within the row. This matters because every row reuses
            // leftItemText, leftItemPhoto, leftItem and their right-side counterparts.
            washingMachineAndSinkLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.washingMachineAndSinkLayout, this);
                    ((CustomTextView) ViewUtils.findView(R.id.leftItemText, washingMachineAndSinkLayout)).setText(ApplianceType.WASHING_MACHINE.getLabelRes());
            ImageView leftWashingMachinePhoto = (ImageView) ViewUtils.findView(R.id.leftItemPhoto, washingMachineAndSinkLayout);
            leftWashingMachinePhoto.setImageResource(ApplianceType.WASHING_MACHINE.getIconRes());
            // Resolved once and reused for all tiles. MULTIPLY blends the color with the icon
            // pixels, which darkens them while transparent areas stay transparent.
            int darkGrey = ContextCompat.getColor(this, R.color.darkGrey);
            leftWashingMachinePhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            leftWashingMachineLayout = (LinearLayout) ViewUtils.findView(R.id.leftItem, washingMachineAndSinkLayout);
            // The ApplianceType is passed as the click argument, which is how the model learns
            // which tile was chosen.
            ViewBinder.bindClick(leftWashingMachineLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.WASHING_MACHINE);
            // This uses the same id as the row above, so the field holds that same row; only its
            // right-side children are read from it.
            rightWashingSinkLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.washingMachineAndSinkLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.rightItemText, rightWashingSinkLayout)).setText(ApplianceType.SINK.getLabelRes());
            ImageView rightWashingSinkPhoto = (ImageView) ViewUtils.findView(R.id.rightItemPhoto, rightWashingSinkLayout);
            rightWashingSinkPhoto.setImageResource(ApplianceType.SINK.getIconRes());
            rightWashingSinkPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            rightSinkLayout = (LinearLayout) ViewUtils.findView(R.id.rightItem, rightWashingSinkLayout);
            ViewBinder.bindClick(rightSinkLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.SINK);
            tubShowerAndWaterHeaterLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.tubShowerAndWaterHeaterLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.leftItemText, tubShowerAndWaterHeaterLayout)).setText(ApplianceType.TUB_SHOWER.getLabelRes());
            ImageView leftTubShowerPhoto = (ImageView) ViewUtils.findView(R.id.leftItemPhoto, tubShowerAndWaterHeaterLayout);
            leftTubShowerPhoto.setImageResource(ApplianceType.TUB_SHOWER.getIconRes());
            leftTubShowerPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            leftTubShowerLayout = (LinearLayout) ViewUtils.findView(R.id.leftItem, tubShowerAndWaterHeaterLayout);
            ViewBinder.bindClick(leftTubShowerLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.TUB_SHOWER);
            // Again the row found just above, now read for its right-side item.
            rightTubWaterHeaterLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.tubShowerAndWaterHeaterLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.rightItemText, rightTubWaterHeaterLayout)).setText(ApplianceType.WATER_HEATER.getLabelRes());
            ImageView rightTubWaterHeaterPhoto = (ImageView) ViewUtils.findView(R.id.rightItemPhoto, rightTubWaterHeaterLayout);
            rightTubWaterHeaterPhoto.setImageResource(ApplianceType.WATER_HEATER.getIconRes());
            rightTubWaterHeaterPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            // This field holds the water heater item on the right of the tub and shower row, bound
            // to WATER_HEATER.
            rightItemTubShowerLayout = (LinearLayout) ViewUtils.findView(R.id.rightItem, rightTubWaterHeaterLayout);
            ViewBinder.bindClick(rightItemTubShowerLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.WATER_HEATER);
            toiletAndSumpPumpLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.toiletAndSumpPumpLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.leftItemText, toiletAndSumpPumpLayout)).setText(ApplianceType.TOILET.getLabelRes());
            ImageView leftToiletPhoto = (ImageView) ViewUtils.findView(R.id.leftItemPhoto, toiletAndSumpPumpLayout);
            leftToiletPhoto.setImageResource(ApplianceType.TOILET.getIconRes());
            leftToiletPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            leftToiletLayout = (LinearLayout) ViewUtils.findView(R.id.leftItem, toiletAndSumpPumpLayout);
            ViewBinder.bindClick(leftToiletLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.TOILET);
            // Same row as the toilet lookup above, read for the sump pump on its right side.
            rightToiletSumpPumpLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.toiletAndSumpPumpLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.rightItemText, rightToiletSumpPumpLayout)).setText(ApplianceType.SUMP_PUMP.getLabelRes());
            ImageView rightToiletSumpPumpPhoto = (ImageView) ViewUtils.findView(R.id.rightItemPhoto, rightToiletSumpPumpLayout);
            rightToiletSumpPumpPhoto.setImageResource(ApplianceType.SUMP_PUMP.getIconRes());
            rightToiletSumpPumpPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            rightSumpPumpLayout = (LinearLayout) ViewUtils.findView(R.id.rightItem, rightToiletSumpPumpLayout);
            ViewBinder.bindClick(rightSumpPumpLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.SUMP_PUMP);
            // The last row offers a single choice, OTHER, on its left side.
            otherLayout = (PercentRelativeLayout) ViewUtils.findViewInActivity(R.id.otherLayout, this);
            ((CustomTextView) ViewUtils.findView(R.id.leftItemText, otherLayout)).setText(ApplianceType.OTHER.getLabelRes());
            ImageView otherPhoto = (ImageView) ViewUtils.findView(R.id.leftItemPhoto, otherLayout);
            otherPhoto.setImageResource(ApplianceType.OTHER.getIconRes());
            otherPhoto.setColorFilter(darkGrey, PorterDuff.Mode.MULTIPLY);
            leftOtherLayout = (LinearLayout) ViewUtils.findView(R.id.leftItem, otherLayout);
            ViewBinder.bindClick(leftOtherLayout, UseCaseEvent.USE_CASE_SELECTED, ApplianceType.OTHER);
            // The unused right item is removed from the layout, so the OTHER tile stands alone in
            // its row.
            ViewUtils.findView(R.id.rightItem, otherLayout).setVisibility(View.GONE);
            cancelButton = (CustomTextView) ViewUtils.findViewInActivity(R.id.cancelButton, this);
            cancelButton.setVisibility(View.VISIBLE);
            // Cancel reuses onBackPressed, so both ways out lock the screen and defer to the model
            // in the same way.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Everything starts out clickable; only onBackPressed turns it off.
            setCancelAndScrollClickable(true);

            model = new UseCaseScreenModel(this);
            model.addClassListener(UseCaseEvent.class, this);
            model.addClassListener(PushMessageEvent.class, this);
            model.addClassListener(DisconnectEvent.class, this);
        }
    }

    @Override
    public boolean handleEvent(Event event) {
        DisconnectEvent disconnectEvent = event.getTypeAs(DisconnectEvent.class);
        if (disconnectEvent != null) {
            switch (disconnectEvent) {
                case RECEIVED_DISCONNECT:
                    // Same guard as on the signal screen: one dialog at a time, and only while
                    // this screen is active.
                    if (model.isScreenActive() && (disconnectDialog == null || !disconnectDialog.isShowing())) {
                        disconnectDialog = DisconnectDialog.show(this, new DisconnectDialog.Listener() {
                            @Override
                            public void onClose() {
                                // Closing the dialog hands navigation back to the model instead of
                                // finishing here.
                                model.postEnum(DisconnectEvent.POP_BACK_TO_DASH);
                            }
                        });
                    }
                    return true;
            }
        }
        // UseCaseEvent and PushMessageEvent are registered for this screen but not handled here,
        // so they return false.
        return false;
    }

    private CustomDialog disconnectDialog;

    /**
     * Toggles the cancel button, the scroll container and all the item tiles together.
     */
    private void setCancelAndScrollClickable(boolean clickable) {
        cancelButton.setClickable(clickable);
        useCaseScrollContainer.setClickable(clickable);
        setItemsClickable(clickable);
    }

    /**
     * Covers the seven bound tiles. The hidden right item of the OTHER row is not listed, since it
     * is gone from the layout.
     */
    private void setItemsClickable(boolean clickable) {
        leftWashingMachineLayout.setClickable(clickable);
        rightSinkLayout.setClickable(clickable);
        leftToiletLayout.setClickable(clickable);
        rightSumpPumpLayout.setClickable(clickable);
        leftTubShowerLayout.setClickable(clickable);
        leftOtherLayout.setClickable(clickable);
        rightItemTubShowerLayout.setClickable(clickable);
    }

    /**
     * The base back handling is not called; the model decides what happens next. Clicks are turned
     * off first, so the tiles and the cancel button stop taking taps while the spinner is shown.
     */
    @Override
    public void onBackPressed() {
        setCancelAndScrollClickable(false);
        waitingSpinner.setVisibility(View.VISIBLE);
        model.onBackPressed();
    }

}
