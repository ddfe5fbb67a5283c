/*
 * Swaps a progress bar for a view supplied by the subclass when the model posts SHOW_SPINNER, and
 * back on HIDE_SPINNER. The events reach handleEvent through BaseActivity.handle once
 * registerSpinnerListener has subscribed this activity on the model, so the model must be assigned
 * before that call. Events that arrive outside the onStart to onStop window are ignored.
 */
package com.cyritro.deltaleakdetector.activities;

import android.view.View;
import android.widget.ProgressBar;

import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.events.SpinnerEvent;
import com.cyritro.deltaleakdetector.model.BaseScreenModel;

abstract class SpinnerActivity<T extends BaseScreenModel> extends BaseActivity<T>
{

   ProgressBar progressBar;

   private boolean started;


   void registerSpinnerListener()
   {
      model.addClassListener(SpinnerEvent.class, this);
   }


   @Override
   protected boolean handleEvent(Event event)
   {
      if (started)
      {
         SpinnerEvent spinnerEvent = event.getTypeAs(SpinnerEvent.class);
         if (spinnerEvent != null)
         {
            switch (spinnerEvent)
            {
               case SHOW_SPINNER:
                  showSpinner();
                  return true;
               case HIDE_SPINNER:
                  hideSpinner();
                  return true;
               default:
                  // Any other SpinnerEvent, and any event while stopped, returns false so the
                  // caller treats it as unhandled.
                  return false;
            }
         }
      }
      return false;
   }


   @Override
   protected void onStart()
   {
      super.onStart();
      started = true;
   }


   @Override
   protected void onStop()
   {
      super.onStop();
      started = false;
   }


   void showSpinner()
   {
      ViewUtils.show(progressBar);
      ViewUtils.hide(getSpinnerView());
   }


   void hideSpinner()
   {
      ViewUtils.hide(progressBar);
      ViewUtils.show(getSpinnerView());
   }


   abstract View getSpinnerView();

}
