/*
 * Renders Wi-Fi network rows from an AdapterBackedList of NetworkEntry. Each row shows the network
 * name, a security icon for any non-open network, a signal icon in four steps, and a divider above
 * every row but the first. A tap on a row is bound to WifiSetupEvent.REQUEST_PASSWORD with that
 * entry. The adapter also handles events that enable or disable all rows at once.
 */
package com.cyritro.deltaleakdetector.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.ui.ViewBinder;
import com.a.a.event.Event;
import com.a.a.event.EventHandler;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.WifiSetupEvent;
import com.cyritro.deltaleakdetector.security.NetworkEntry;
import com.cyritro.deltaleakdetector.security.WifiSecurity;

public class WifiNetworkAdapter extends ArrayAdapter<NetworkEntry> implements EventHandler
{

    private AdapterBackedList<NetworkEntry> networks;

    /**
     * Read in getView on every bind, so a change only reaches visible rows after
     * notifyDataSetChanged.
     */
    private boolean attemptsEnabled = true;

    private Context context;

    /**
     * The ArrayAdapter is given the list's own internal ArrayList, and the list gets this adapter
     * so that its addItem and removeItem refresh the view. The context must be an Activity because
     * getView casts it.
     */
    public WifiNetworkAdapter(Context context, int resourceId, AdapterBackedList<NetworkEntry> items)
    {
        super(context, resourceId, items.getItems());
        this.context = context;
        networks = items;
        networks.setAdapter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Recycled rows skip inflation; the fields below are overwritten for each entry.
        if (view == null)
        {
            Activity activity = (Activity)context;
            view = ViewUtils.inflateLayout(activity, R.layout.wifi_network_row);
        }

        NetworkEntry entry = networks.getItem(position);

        if (entry != null)
        {
            TextView ssid = (TextView)ViewUtils.findView(R.id.wifi_ssid, view);
            ssid.setText(entry.getName());

            ImageView wifiSecurity = (ImageView)ViewUtils.findView(R.id.wifi_security, view);
            if (entry.getSecurity() != WifiSecurity.OPEN)
                wifiSecurity.setVisibility(View.VISIBLE);
            else
                wifiSecurity.setVisibility(View.GONE);

            View wifiDivider = ViewUtils.findView(R.id.divider, view);
            if (position == 0)
                wifiDivider.setVisibility(View.GONE);
            else
                wifiDivider.setVisibility(View.VISIBLE);

            ImageView wifiList = (ImageView)ViewUtils.findView(R.id.wifi_icon, view);
            new RssiAverager();
            long signalStrength = RssiAverager.rssiToPercent(entry.getLastSeen());
            // Four buckets on the percentage: up to 25 gives icon_wifi_1, 26 to 50 gives
            // icon_wifi_2, 51 to 75 gives icon_wifi_3, and anything above 75 gives icon_wifi_4. A
            // value of 60 therefore shows icon_wifi_3.
            if (signalStrength <= 25)
            {
                wifiList.setImageResource(R.drawable.icon_wifi_1);
            }
            else if (signalStrength <= 50)
            {
                wifiList.setImageResource(R.drawable.icon_wifi_2);
            }
            else if (signalStrength <= 75)
            {
                wifiList.setImageResource(R.drawable.icon_wifi_3);
            }
            else
            {
                wifiList.setImageResource(R.drawable.icon_wifi_4);
            }
        }

        ViewBinder.bindClick(view, WifiSetupEvent.REQUEST_PASSWORD, entry);
        // Set after binding, so a recycled row takes the current attemptsEnabled value rather than
        // the one it last had.
        view.setEnabled(attemptsEnabled);

        return view;
    }

    @Override
    public boolean handle(Event event) {

        Object enumeratedEvent = event.getTypeAs(WifiSetupEvent.class);
        if (enumeratedEvent != null)
        {
            switch((WifiSetupEvent)enumeratedEvent)
            {
                case DISABLE_WIFI_ATTEMPTS:
                    attemptsEnabled = false;
                    notifyDataSetChanged();
                    return true;

                case ENABLE_WIFI_ATTEMPTS:
                    attemptsEnabled = true;
                    notifyDataSetChanged();
                    return true;
            }
        }

        return false;
    }
}
