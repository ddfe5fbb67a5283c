/*
 * Lists the user's homes and offers a row for adding another. Setup wires the add row to
 * HomeEditEvent.ADD_HOME and registers this activity with a HomeListScreenModel for HomeEditEvent.
 * The list is built only when CLEAR_AND_SHOW_HOMES arrives. handleEvent then empties the
 * container, and populateHomes inflates one row per home from the DeltaManager data store. Tapping
 * a row posts EDIT_HOME with that home's uuid.
 */
package com.cyritro.deltaleakdetector.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.a.a.ui.ViewBinder;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.events.HomeEditEvent;
import com.cyritro.deltaleakdetector.model.HomeListScreenModel;
import com.cyritro.deltaleakdetector.view.CustomTextView;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class UserHomeListActivity extends BaseActivity<HomeListScreenModel> {

    @Override
    public void onManagerCreate(Bundle savedInstanceState) {
        super.onManagerCreate(savedInstanceState);
        if (!restoredFromBundle) {
            setContentView(R.layout.activity_user_home_list);
            homesContainer = (LinearLayout) ViewUtils.findViewInActivity(R.id.homesContainer, this);
            addHomeRow = (RelativeLayout) ViewUtils.findViewInActivity(R.id.addHomeRow, this);
            ViewBinder.bindClick(addHomeRow, HomeEditEvent.ADD_HOME);
            addDivider = ViewUtils.findViewInActivity(R.id.addDivider, this);
            addIcon = (ImageView) ViewUtils.findViewInActivity(R.id.addIcon, this);
            AppUtils.tintImage(addIcon, R.color.darkGrey);

            model = new HomeListScreenModel(this);
            model.addClassListener(HomeEditEvent.class, this);
        }

    }

    /**
     * View fields are filled in onManagerCreate before any event can rebuild the list.
     */
    private LinearLayout homesContainer;
    private RelativeLayout addHomeRow;
    private View addDivider;
    private ImageView addIcon;

    /**
     * Must run on an empty container, which handleEvent ensures; otherwise rows would be
     * duplicated. Rows are appended at the current child count, so they keep the iterator's order.
     */
    private void populateHomes() {
        boolean first = true;
        DeltaHomeRegistry homes = DeltaManager.getInstance().getDataStore();
        // The store hands out weak references. Each one is dereferenced once for the name and
        // again for the uuid.
        Iterator<WeakReference<DeltaHome>> homeReferences = homes.getHomeReferences();
        while (homeReferences.hasNext()) {
            WeakReference<DeltaHome> homeReference = homeReferences.next();
            View homeRow = ViewUtils.inflateLayout(this, R.layout.home_row);
            ImageView icon = (ImageView) ViewUtils.findView(R.id.home_icon, homeRow);
            AppUtils.tintImage(icon, R.color.darkGrey);
            CustomTextView homeName = (CustomTextView) ViewUtils.findView(R.id.homeNameTextView, homeRow);
            homeName.setText(homeReference.get().getName());
            ViewBinder.bindClick(homeRow, HomeEditEvent.EDIT_HOME, homeReference.get().gethomeUuid());
            // Only the top row hides its divider, so no line sits above the first home. With three
            // homes, rows two and three keep theirs.
            if (first) {
                ViewUtils.findView(R.id.divider, homeRow).setVisibility(View.GONE);
                first = false;
            }
            homesContainer.addView(homeRow, homesContainer.getChildCount());
        }
        // The divider before the add row is shown once at least one home exists.
        if (homes.getHomeCount() > 0) {
            addDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean handleEvent(Event event) {
        HomeEditEvent homeEvent = event.getTypeAs(HomeEditEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {
                case CLEAR_AND_SHOW_HOMES:
                    // Clearing first keeps the list in step with the store on every refresh.
                    homesContainer.removeAllViews();
                    populateHomes();
                    return true;
            }
        }
        return false;
    }
}
