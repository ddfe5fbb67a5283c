/*
 * Shows the device connections of an AdapterBackedList as rows and turns a tap on a row into a
 * DEVICE_SELECTED event. A single enabled flag acts as a latch, so only one selection goes out at
 * a time. The constructor gives the backing list a reference to this adapter, and getView reads
 * its items from that same list. A tap clears the flag and redraws the rows as disabled; handle
 * sets the flag again on CLEAR_LIST or on one of the setup events that ends a connection attempt.
 */
package com.cyritro.deltaleakdetector.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.DeviceScanEvent;
import com.cyritro.deltaleakdetector.events.DeviceSetupEvent;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;

public class DeviceListAdapter extends ArrayAdapter<DeviceConnection> implements EventHandler
{

	private Context context;
	private AdapterBackedList<DeviceConnection> deviceList;
	/**
	 * Shared by every row: false from a tap until handle re-enables selection, and applied to each
	 * bound view through setEnabled.
	 */
	private boolean enabled = true;

	public DeviceListAdapter(Context context, int textViewResourceId, AdapterBackedList<DeviceConnection> deviceConnections)
	{
		super(context, textViewResourceId, deviceConnections.getItems());
		// The backing list holds a reference to this adapter, and getView reads rows through
		// deviceList rather than through ArrayAdapter's getItem.
		deviceConnections.setAdapter(this);
		this.context = context;
		deviceList = deviceConnections;
		enabled = true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = ViewUtils.inflateLayout((Activity)context, R.layout.goip_device_row);
		}
		
		final DeviceConnection device = deviceList.getItem(position);
		
		if (device != null)
		{
			TextView deviceTxt = (TextView) ViewUtils.findView(R.id.deviceName, convertView);
			deviceTxt.setText(device.getLabel());

			View divider = ViewUtils.findView(R.id.divider, convertView);
			// The first row hides its divider, so dividers appear only between rows.
			if (position == 0)
			{
				divider.setVisibility(View.GONE);
			}
			else
			{
				divider.setVisibility(View.VISIBLE);
			}
			
			View spinner = ViewUtils.findView(R.id.connectionSpinner, convertView);
			
			// A recycled view gets its spinner visibility set either way, so a stale spinner from
			// another device never carries over.
			if (device.hasState(ConnectionState.CONNECTING_OVERALL))
			{
				spinner.setVisibility(View.VISIBLE);
			}
			else
			{
				spinner.setVisibility(View.GONE);
			}
		}
		
		// A new listener is set on each bind, so a recycled view posts the device at its current
		// position and not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!enabled)
				{
					return;
				}
				// The flag is cleared before posting, so a second tap on any row returns early
				// until handle re-enables selection.
				enabled = false;
				notifyDataSetChanged();
				EventBus.getInstance().postWithArgs(DeviceScanEvent.DEVICE_SELECTED, device);
			}
			
		});
		
		convertView.setEnabled(enabled);
		
		return convertView;
	}

	@Override
	public boolean handle(Event event)
	{
		// The search screen clears its list on every resume; selection is enabled again there.
		if (event.getTypeAs(DeviceScanEvent.class) == DeviceScanEvent.CLEAR_LIST)
		{
			enabled = true;
			notifyDataSetChanged();
			// Unlike the setup cases below, this returns false, so CLEAR_LIST is not reported as
			// handled.
			return false;
		}
		DeviceSetupEvent evt = (DeviceSetupEvent)event.getTypeAs(DeviceSetupEvent.class);
		
		if (evt != null)
		{
			switch(evt)
			{
				// Each of these three outcomes ends the pending selection, so the rows become
				// tappable again.
				case ENABLE_DEVICE_SELECTION:
				case DEVICE_CONNECTION_FAILED:
				case NEED_TO_FACTORY_RESET:
					
					enabled = true;
					notifyDataSetChanged();
					
					return true;
			}
		}
		
		return false;
	}

}
