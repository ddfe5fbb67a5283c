package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.HomeStateEvent;

import java.util.ArrayList;

/**
 * One dashboard page: the name of one home and the list of its detectors, read from the home
 * registry each time the page builds its view. Tapping a detector posts
 * HomeStateEvent.DEVICE_SELECTED with the LeakDetector, which DeviceListPresenter turns into the
 * detail screen. The page also ends the dashboard's pull-to-refresh when a home load comes back,
 * and lets the pull start only while its list is scrolled to the top.
 */
public class HomeFragment extends Fragment implements EventHandler
{
    private static final String ARG_HOME_ID = "homeId";

    private String homeId;

    /**
     * The page reaches its dashboard through getActivity() once attached, so the context is not
     * kept; the home id travels in the arguments.
     */
    public static HomeFragment newInstance(Context context, String homeId)
    {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HOME_ID, homeId);
        fragment.setArguments(args);
        return fragment;
    }

    public String getHomeId()
    {
        if (homeId == null && getArguments() != null)
        {
            homeId = getArguments().getString(ARG_HOME_ID);
        }
        return homeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        TextView homeNameTextView = ViewUtils.findView(R.id.homeNameTextView, root);
        final ListView detectorListView = ViewUtils.findView(R.id.detectorListView, root);

        // A home that left the registry (deleted, or not loaded yet) shows an empty page.
        final ArrayList<LeakDetector> detectors = new ArrayList<>();
        DeltaHome home = DeltaManager.getInstance().getDataStore().getHomeByUuid(getHomeId()).get();
        if (home != null)
        {
            homeNameTextView.setText(home.getName());
            if (home.getDetectors() != null)
            {
                detectors.addAll(home.getDetectors());
            }
        }

        detectorListView.setAdapter(new ArrayAdapter<LeakDetector>(inflater.getContext(), android.R.layout.simple_list_item_1, detectors)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getDeviceName());
                return row;
            }
        });

        detectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                EventBus.getInstance().postWithArgs(HomeStateEvent.DEVICE_SELECTED, detectors.get(position));
            }
        });

        // The pager is the refresh layout's only child and never scrolls vertically, so the
        // layout would take every downward drag; it may only while this list is at its top.
        detectorListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                boolean atTop = firstVisibleItem == 0
                        && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
                DashboardActivity dashboard = getDashboard();
                if (dashboard != null && getUserVisibleHint())
                {
                    dashboard.setRefreshEnabled(atTop);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getInstance().registerCategory(HomeDataEvent.class, this);
    }

    @Override
    public void onPause()
    {
        EventBus.getInstance().unregisterCategory(HomeDataEvent.class, this);
        super.onPause();
    }

    /**
     * A finished home load, whether it worked or not, ends the dashboard's refresh spinner. The
     * event is left to the other listeners.
     */
    @Override
    public boolean handle(Event event)
    {
        if (event.getTypeAs(HomeDataEvent.class) == HomeDataEvent.LOAD_HOMES_PERSISTENTLY_RESULT)
        {
            DashboardActivity dashboard = getDashboard();
            if (dashboard != null)
            {
                dashboard.hideRefreshing();
            }
        }
        return false;
    }

    private DashboardActivity getDashboard()
    {
        return getActivity() instanceof DashboardActivity ? (DashboardActivity) getActivity() : null;
    }
}
