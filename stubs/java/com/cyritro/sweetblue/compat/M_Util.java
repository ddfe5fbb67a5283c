// Stand-in for the BLE library's (SweetBlue's) compat.M_Util: the location permission request BLE scans need.
package com.cyritro.sweetblue.compat;

import android.Manifest;
import android.app.Activity;

public final class M_Util
{
	private M_Util() {}

	public static void requestPermissions(Activity activity, int requestCode)
	{
		activity.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity)
	{
		return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
	}
}
