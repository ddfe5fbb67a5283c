// Stand-in for the BLE library's (SweetBlue's) BleDeviceConfig: per-device settings.
package com.cyritro.sweetblue;

import android.os.Build;

import com.cyritro.sweetblue.utils.Interval;

public class BleDeviceConfig extends BleNodeConfig
{
	/** Decides whether the phone bonds with a device. */
	public interface BondFilter
	{
	}

	public static class DefaultBondFilter implements BondFilter
	{
		/** Phones known to bond badly; this stand-in knows none, so only subclasses add any. */
		public boolean phoneHasBondingIssues()
		{
			return false;
		}
	}

	/** Run on every connect, between service discovery and INITIALIZED. */
	public BleTransaction.Init defaultInitTransaction = null;
	public BondFilter bondFilter = new DefaultBondFilter();
	public Boolean useGattRefresh = false;
	public Boolean autoEnableNotifiesOnReconnect = true;
	public Boolean autoNegotiateMtuOnReconnect = true;
	public Interval minTimeToIdle = null;
	public Interval undiscoveryKeepAlive = Interval.DISABLED;
	public Interval minScanTimeNeededForUndiscovery = Interval.DISABLED;
	public Interval autoUpdateRate = null;

	@Override
	public BleDeviceConfig clone()
	{
		return (BleDeviceConfig) super.clone();
	}
}
