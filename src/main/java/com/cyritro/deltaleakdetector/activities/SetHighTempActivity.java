/*
 * Lets the user pick a leak detector's high-temperature threshold on a vertical snapping slider
 * and submit it through HighTempPresenter. The detector is looked up by the "deviceId" intent
 * extra, and its current threshold positions the thumb. The slider is given fixed Fahrenheit
 * steps, while its labels show the user's chosen unit. A toolbar click posts SET_HIGH_TEMP and
 * locks the screen. A HighTempCommand result then opens a success or error dialog, and dismissing
 * that dialog unlocks the screen; after a success it also leaves the screen.
 */
package com.cyritro.deltaleakdetector.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.a.a.dialog.DialogHelper;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.AppUtils.TemperatureUnit;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HighTempCommand;
import com.cyritro.deltaleakdetector.events.ShadowDocEvent;
import com.cyritro.deltaleakdetector.model.HighTempPresenter;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.view.SnappingVerticalSeekBarWithText;

public class SetHighTempActivity extends BaseActivity<HighTempPresenter>
{

    private SnappingVerticalSeekBarWithText tempSlider;
    private CustomTextView toolbarButton;
    private RelativeLayout waitingSpinner;

    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);

        if (! restoredFromBundle)
        {
            setContentView(R.layout.activity_high_temp);
            waitingSpinner = ViewUtils.findViewInActivity(R.id.waiting_spinner, this);
            Bundle extras = getIntent().getExtras();
            // The launching intent must supply extras with a "deviceId" that findLeakDetector
            // resolves, because d's threshold is read further down.
            String id = extras.getString("deviceId");
            LeakDetector d = DeltaManager.getInstance().getDataStore().findLeakDetector(id);
            tempSlider = ViewUtils.findViewInActivity(R.id.vertical_slider, this);
            Drawable progress = ContextCompat.getDrawable(this, R.drawable.vertical_seek_bar_track);
            tempSlider.setProgressDrawable(progress);
            Drawable thumb = ContextCompat.getDrawable(this, R.drawable.vertical_seek_bar_thumb);
            tempSlider.setThumb(thumb);
            //these are always Fahrenheit values; only the labels are converted to the user's unit
            final double[] values = new double[]{70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 100.0, 105.0, 110.0, 115.0, 120.0, 125.0, 130.0};
            // displayTemps runs parallel to values: index x holds the label number for slider step
            // x.
            double[] displayTemps = new double[values.length];
            TemperatureUnit units = DeltaManager.getInstance().getTemperatureUnit();
            if (units != TemperatureUnit.Fahrenheit)
            {
                for (int x = 0; x < values.length; x++)
                {
                    double temp = values[x];
                    // Each step is converted from Fahrenheit to the user's unit for display only;
                    // values itself is left unchanged.
                    double finaltemp = AppUtils.TemperatureUnit.convertTemperature(temp, TemperatureUnit.Fahrenheit, units);
                    displayTemps[x] = finaltemp;
                }
            }
            else
            {
                for (int x = 0; x < values.length; x++)
                {
                    displayTemps[x] = values[x];
                }

            }
            String[] newStrings = new String[displayTemps.length];
            //one divider per value
            tempSlider.setNumDividers(10 + 3);

            for (int x = 0; x < displayTemps.length; x++)
            {
                // The (int) cast truncates toward zero, so a converted 21.7 becomes the label
                // "21".
                newStrings[x] = (int) displayTemps[x] + "";
            }
            tempSlider.setTextValues(newStrings);
            // The slider is given the Fahrenheit array as its values, not the converted labels,
            // and the stored threshold below is matched against that array.
            tempSlider.setmValues(values);
            tempSlider.setProgressAndThumbCorrespondingToValues(d.getHighTempThreshold());
            toolbarButton = ViewUtils.findViewInActivity(R.id.toolbar_button, this);
            toolbarButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int value = (int) tempSlider.getCurrentValue();
                    model.postEnum(HighTempCommand.SET_HIGH_TEMP, value);
                    // The button and slider stay disabled, and the spinner visible, until a result
                    // dialog is dismissed, so a second request cannot start while one is pending.
                    toolbarButton.setEnabled(false);
                    tempSlider.setEnabled(false);
                    waitingSpinner.setVisibility(View.VISIBLE);
                }
            });
            model = new HighTempPresenter(this);
            model.addClassListener(HighTempCommand.class, this);
            model.addClassListener(ShadowDocEvent.class, this);
        }
    }

    /**
     * Dismissing the error dialog unlocks the screen but stays on it, so the user can choose
     * another value.
     */
    private void showErrorDialog(int txtId)
    {
        AlertDialogs.showChoiceDialog(this, -1, txtId, false, true, new DialogHelper.ButtonCallback()
        {
            @Override
            public void onSelect(String tag)
            {
                waitingSpinner.setVisibility(View.GONE);
                toolbarButton.setEnabled(true);
                tempSlider.setEnabled(true);
            }
        });
    }

    /**
     * Dismissing the success dialog unlocks the controls and then calls onBackPressed to leave the
     * screen.
     */
    private void showSuccessDialog(int txtId)
    {
        AlertDialogs.showChoiceDialog(this, -1, txtId, false, true, new DialogHelper.ButtonCallback()
        {
            @Override
            public void onSelect(String tag)
            {
                toolbarButton.setEnabled(true);
                waitingSpinner.setVisibility(View.GONE);
                tempSlider.setEnabled(true);
                onBackPressed();
            }
        });
    }

    @Override
    protected boolean handleEvent(Event event)
    {
        HighTempCommand command = event.getTypeAs(HighTempCommand.class);
        if (command != null)
        {
            switch (command)
            {
                case SET_HIGH_TEMP_RESULT:
                    // Argument 0 must be a non-null Boolean that tells whether the update
                    // succeeded.
                    boolean result = (Boolean) event.getArg(0);
                    // The toolbar button is re-enabled as soon as a result arrives, while the
                    // slider and spinner wait for the dialog callback.
                    toolbarButton.setEnabled(true);
                    if (result)
                    {
                        showSuccessDialog(R.string.updated_high_temp);
                    }
                    else
                    {
                        showErrorDialog(R.string.failed_to_update_high_temp);
                    }
                    return true;
                // FAILED_TO_SET_HIGH_TEMP takes the same error path as a false result.
                case FAILED_TO_SET_HIGH_TEMP:
                    showErrorDialog(R.string.failed_to_update_high_temp);
                    return true;
            }
        }
        // ShadowDocEvent is registered as well but is not handled here, so it returns false like
        // any other unlisted event.
        return false;
    }
}
