/*
 * Passes this activity to the DeltaManager singleton's init when the manager-created callback
 * fires, and does nothing else.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;

import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;

public class TestActivity extends BaseActivity {

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        DeltaManager.getInstance().init(this);
    }
}
