/*
 * Shows one alert at a time, with a device icon, a title, a description and an optional "n of m"
 * counter, and lets the user dismiss it. onManagerCreate builds the views, creates AlertModel with
 * this activity as its fallback listener and asks it to show the current alert. The model answers
 * with AlarmEvents that handleEvent applies to the views. The dismiss button is made unclickable
 * on tap and clickable again when new alert content arrives or the dismiss fails, and the back key
 * does nothing here.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.AlarmEvent;
import com.cyritro.deltaleakdetector.events.ShadowDocEvent;
import com.cyritro.deltaleakdetector.model.AlertModel;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class AlertActivity extends BaseActivity<AlertModel> {

    private ImageView deviceIcon;
    private CustomTextView alertTitle;
    private CustomTextView alertDescription;
    private CustomTextView alertCount;
    private CustomButton dismissButton;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);
        if(!restoredFromBundle)
        {
            setContentView(R.layout.detector_alert);

            deviceIcon = ViewUtils.findViewInActivity(R.id.deviceIcon, this);

            alertTitle = ViewUtils.findViewInActivity(R.id.alert_title, this);
            alertDescription = ViewUtils.findViewInActivity(R.id.alert_description, this);
            alertCount = ViewUtils.findViewInActivity(R.id.alertCount, this);

            dismissButton = ViewUtils.findViewInActivity(R.id.dismiss, this);
            dismissButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clickable is turned off before posting so repeated taps can't post
                    // DISMISS_CLICKED again. UPDATE_ALERT_DESCRIPTION_AND_TITLE and DISMISS_FAILED
                    // turn it back on.
                    dismissButton.setClickable(false);
                    model.postEnum(AlarmEvent.DISMISS_CLICKED);
                }
            });

            // The listener above reads model only when tapped, so creating the model after setting
            // the listener is fine.
            model = new AlertModel(this);
            model.setFallbackListener(this);
            // showCurrentAlert comes last, after every view it updates through handleEvent has
            // been found.
            model.showCurrentAlert();
        }
    }

    @Override
    public boolean handleEvent(Event event)
    {
        AlarmEvent type = event.getTypeAs(AlarmEvent.class);
        if(type != null)
        {
            switch (type)
            {
                case HAS_MULTIPLE_ALERTS:
                    ViewUtils.show(alertCount);
                    // Arg 0 is the shown alert's position and arg 1 the total, so 2 and 3 display
                    // "2 of 3". This class shows the counter but never hides it again.
                    int position = (Integer) event.getArg(0);
                    int size = (Integer) event.getArg(1);
                    alertCount.setText(position + " of " + size);
                    return true;
                case UPDATE_ALERT_DESCRIPTION_AND_TITLE:
                    String descriptionString = (String) event.getArg(0);
                    // Arg 1 is a string resource id rather than text, so setText resolves it, and
                    // arg 2 is a drawable resource id.
                    int alertTitleString = (Integer) event.getArg(1);
                    int drawableId = (Integer) event.getArg(2);
                    alertDescription.setText(descriptionString);
                    alertTitle.setText(alertTitleString);
                    alertTitle.setGravity(Gravity.CENTER);
                    deviceIcon.setImageResource(drawableId);
                    dismissButton.setClickable(true);
                    return true;
                case DISMISS_FAILED:
                    Toast.makeText(this, "Failed to dismiss. Please try again", Toast.LENGTH_LONG).show();
                    dismissButton.setClickable(true);
                    return true;
            }
        }

        ShadowDocEvent shadowType = event.getTypeAs(ShadowDocEvent.class);
        if (shadowType != null)
        {
            switch (shadowType)
            {
                case UPDATE_ACK_SHADOW_DOC_RESULT:
                    boolean success = (Boolean) event.getArg(0);
                    // A failed shadow-doc update only shows a toast; the branch breaks, and the
                    // method still returns false for this event.
                    if (!success)
                    {
                        Toast.makeText(this, "Failed to update shadow doc - please try again", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // back is ignored on this screen
    }

}
