/*
 * Shows the final setup screen with the icon of the chosen appliance type and a done button bound
 * to ContinueEvent.CONTINUE. The type comes from the "useCaseOrdinal" intent extra. handleEvent
 * returns false for every event, including the PushMessageEvent it is registered for.
 */
package com.cyritro.deltaleakdetector.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.ContinueEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.model.SetupCompleteModel;
import com.cyritro.deltaleakdetector.view.CustomButton;

public class SetupProcessCompleteActivity extends BaseActivity<SetupCompleteModel>
{
    private ImageView useCaseImage;
    private CustomButton doneButton;

    @Override
    public void onManagerCreate(Bundle state)
    {
        super.onManagerCreate(state);
        if (! restoredFromBundle)
        {
            setContentView(R.layout.activity_setup_process_complete);
            doneButton = ViewUtils.findViewInActivity(R.id.doneButton, this);
            ViewBinder.bindClick(doneButton, ContinueEvent.CONTINUE);
            // The extra is an index into ApplianceType.values(): a missing extra yields the first
            // constant, and a value outside the array throws.
            int useCaseOrdinal = getIntent().getIntExtra("useCaseOrdinal", 0);
            ApplianceType type = ApplianceType.values()[useCaseOrdinal];
            useCaseImage = ViewUtils.findViewInActivity(R.id.useCaseImage, this);
            int fancyGrey = ContextCompat.getColor(this, R.color.darkGrey);
            // MULTIPLY blends the dark grey with the icon's pixels, darkening the icon while
            // transparent areas stay clear.
            useCaseImage.setColorFilter(fancyGrey, PorterDuff.Mode.MULTIPLY);
            useCaseImage.setImageResource(type.getIconRes());
            model = new SetupCompleteModel(this);
            model.addClassListener(PushMessageEvent.class, this);
        }
    }


    @Override
    public boolean handleEvent(Event e)
    {
        return false;
    }
}
