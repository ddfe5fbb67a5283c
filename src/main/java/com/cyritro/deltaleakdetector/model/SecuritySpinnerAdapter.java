/*
 * A spinner adapter over a fixed array of six WifiSecurity values. Items are served by position
 * from that array, not from the ArrayAdapter's own list. Both the closed view and the drop-down
 * rows are inflated fresh on every call and labelled with the enum constant's name. The drop-down
 * uses the row layout without the arrow.
 */
package com.cyritro.deltaleakdetector.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.view.CustomTextView;
import com.cyritro.deltaleakdetector.security.WifiSecurity;

public class SecuritySpinnerAdapter extends ArrayAdapter
{


	private WifiSecurity[] securityTypes = new WifiSecurity[]{WifiSecurity.OPEN, WifiSecurity.WPA2_AES, WifiSecurity.WPA2_MIXED, WifiSecurity.WPA2_TKIP, WifiSecurity.WPA_AES, WifiSecurity.WPA_TKIP};


	public SecuritySpinnerAdapter(Context context)
	{
		super(context, R.layout.security_spinner_row);
	}

	@Override
	public int getCount()
	{
		// The count comes from the fixed array, so items added through the ArrayAdapter's add
		// methods never appear.
		return securityTypes.length;
	}

	@Override
	public Object getItem(int i)
	{
		return getSecurityType(i);
	}

	public WifiSecurity getSecurityType(int i)
	{
		return securityTypes[i];
	}

	@Override
	public View getDropDownView(int i, View convertView, ViewGroup parent)
	{
		// convertView is not reused, so every drop-down row is a newly inflated view.
		CustomTextView customTextView = (CustomTextView)ViewUtils.inflateLayout((Activity)getContext(), R.layout.security_spinner_no_arrow_row);
		WifiSecurity item = securityTypes[i];
		CustomTextView secureName = (CustomTextView)ViewUtils.findView(R.id.securityName, customTextView);
		secureName.setText(item.name());
		return customTextView;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent)
	{
		View view = ViewUtils.inflateLayout((Activity)getContext(), R.layout.security_spinner_row);
		WifiSecurity item = securityTypes[i];
		CustomTextView secureName = (CustomTextView)ViewUtils.findView(R.id.securityName, view);
		secureName.setText(item.name());

		return view;
	}
}
