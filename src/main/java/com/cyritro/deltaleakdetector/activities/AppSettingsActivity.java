/*
 * Shows the app settings: the number of homes, the temperature unit, and the app's version and
 * build. onManagerCreate fills the labels from DeltaManager and the package info once, binds the
 * two rows to HomeSettingsEvents, and creates SettingsModel with this activity listening for that
 * event class. Picking a unit in the dialog from showTempUnitDialog saves it in DeltaManager and
 * posts UPDATE_TEMP_UNIT, which handleEvent turns into a label refresh. SET_HOME_AMOUNT rereads
 * the home count in the same way.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.a.a.dialog.CustomDialog;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.events.HomeSettingsEvent;
import com.cyritro.deltaleakdetector.model.SettingsModel;
import com.cyritro.deltaleakdetector.view.CustomTextView;

public class AppSettingsActivity extends BaseActivity<SettingsModel> {

    private RelativeLayout homeSettingsLayout;
    private RelativeLayout tempUnitsLayout;

    private CustomTextView tempUnitsTextView;
    private CustomTextView homeAmountTextView;
    private CustomTextView appInfoTextView;

    @Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle)
        {
            setContentView(R.layout.activity_app_settings);

            homeSettingsLayout = ViewUtils.findViewInActivity(R.id.homeSettingsLayout, this);
            ViewBinder.bindClick(homeSettingsLayout, HomeSettingsEvent.EDIT_HOME);
            homeAmountTextView = ViewUtils.findView(R.id.homeAmountTextView, homeSettingsLayout);
            // The home count is turned into text by concatenating it with an empty string.
            homeAmountTextView.setText(DeltaManager.getInstance().getDataStore().getHomeCount() + "");


            tempUnitsLayout = ViewUtils.findViewInActivity(R.id.tempUnitsLayout, this);
            ViewBinder.bindClick(tempUnitsLayout, HomeSettingsEvent.EDIT_TEMP_UNIT);
            tempUnitsTextView = ViewUtils.findView(R.id.tempUnitsTextView, tempUnitsLayout);

            AppUtils.TemperatureUnit unit = DeltaManager.getInstance().getTemperatureUnit();
            // The label shows the stored unit's display name as resolved for this context.
            tempUnitsTextView.setText(unit.getDisplayName(this));

            appInfoTextView = ViewUtils.findViewInActivity(R.id.appInfo, this);
            String appName = getString(R.string.app_info_base);
            // Both values start empty, so if the package lookup throws NameNotFoundException the
            // format below still receives two strings. In that case the version and build parts
            // appear empty.
            String versionNumber = "";
            String buildNumber = "";
            try
            {
                versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // versionCode is an int and is concatenated into a string for the format.
                buildNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "";

            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // app_info_base serves as the format pattern, with the version name as the first
            // argument and the build number as the second.
            final String fullName = String.format(appName, versionNumber, buildNumber);
            appInfoTextView.setText(fullName);

            model = new SettingsModel(this);
            model.addClassListener(HomeSettingsEvent.class, this);
        }
    }

    /**
     * Builds a single-choice list with Fahrenheit at index 0 and Celsius at index 1. The positive
     * button is labelled cancel and has no listener of its own.
     */
    private void showTempUnitDialog()
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_with_title_layout);
        String[] optionsArray = new String[]{getString(R.string.fahrenheit), getString(R.string.celsius)};
        builder.setPositiveButton(R.string.cancel, null);
        builder.setTitle(getString(R.string.temp_units).toUpperCase() + ":");
        builder.setSingleChoiceLayout(R.layout.single_choice_layout_reduced_size);
        builder.setSingleChoiceItems(optionsArray, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // track analytics event
                final AnalyticsScreenEvent exitEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.EXIT_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.CHANGE_TEMP_UNITS_DIALOG);
                DeltaManager.getInstance().getCloudRepository().logEvent(exitEvent);
                dialog.dismiss();

                // The index follows optionsArray order: 1 selects Celsius, 0 selects Fahrenheit,
                // and any other index changes nothing. The unit is saved in DeltaManager first,
                // and UPDATE_TEMP_UNIT then carries it to handleEvent for the label.
                if (which == 1)
                {
                    DeltaManager.getInstance().setTemperatureUnit(AppUtils.TemperatureUnit.Celsius);
                    model.postEnum(HomeSettingsEvent.UPDATE_TEMP_UNIT, AppUtils.TemperatureUnit.Celsius);
                }
                else if (which == 0)
                {
                    DeltaManager.getInstance().setTemperatureUnit(AppUtils.TemperatureUnit.Fahrenheit);
                    model.postEnum(HomeSettingsEvent.UPDATE_TEMP_UNIT, AppUtils.TemperatureUnit.Fahrenheit);
                }
            }
        });
        builder.show();
        // track analytics event
        final AnalyticsScreenEvent enterEvent = new AnalyticsScreenEvent(AnalyticsScreenEvent.ScreenAction.ENTER_SCREEN, AnalyticsScreenEvent.AnalyticsScreenName.CHANGE_TEMP_UNITS_DIALOG);
        // The enter event is logged after the dialog is shown, pairing with the exit event logged
        // on selection.
        DeltaManager.getInstance().getCloudRepository().logEvent(enterEvent);

    }


    @Override
    protected boolean handleEvent(Event e)
    {
        HomeSettingsEvent type = e.getTypeAs(HomeSettingsEvent.class);
        // Only the three cases below set the flag, so any other HomeSettingsEvent value, or any
        // event of another class, returns false.
        boolean success = false;
        if (type != null)
        {
            switch (type)
            {
                case EDIT_TEMP_UNIT:
                    showTempUnitDialog();
                    success = true;
                    break;
                case UPDATE_TEMP_UNIT:
                    // getArg's return type is inferred here, so the unit is assigned without a
                    // cast.
                    AppUtils.TemperatureUnit unit = e.getArg(0);
                    tempUnitsTextView.setText(unit.getDisplayName(AppSettingsActivity.this));
                    success = true;
                    break;
                case SET_HOME_AMOUNT:
                    // The label is looked up again inside the home row and refreshed from the data
                    // store's current count.
                    homeAmountTextView = ViewUtils.findView(R.id.homeAmountTextView, homeSettingsLayout);
                    homeAmountTextView.setText(DeltaManager.getInstance().getDataStore().getHomeCount() + "");
                    success = true;
                    break;

            }
        }
        return success;
    }
}
