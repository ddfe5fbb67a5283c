package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;

import com.mvc.framework.activity.base.ManagedActivity;
import com.cyritro.deltaleakdetector.DeltaManager;

public class TestActivity extends ManagedActivity {

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        // Only initialises the DeltaManager singleton. No layout is set.
        DeltaManager.getInstance().init(this);
    }
}
