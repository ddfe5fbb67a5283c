// Stand-in for the BLE library's (SweetBlue's) utils.Utils: OS-version and location checks.
package com.cyritro.sweetblue.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public final class Utils
{
	private Utils() {}

	public static boolean isLollipop()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallow()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/** Whether the app holds a location permission, which BLE scanning needs from Marshmallow on. */
	public static boolean isLocationEnabledForScanning_byRuntimePermissions(Context context)
	{
		return !isMarshmallow()
			|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Whether location services are switched on, which BLE scanning needs from Marshmallow on. */
	public static boolean isLocationEnabledForScanning_byOsServices(Context context)
	{
		if (!isMarshmallow()) return true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}
}
