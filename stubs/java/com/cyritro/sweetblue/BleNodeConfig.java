// Stand-in for the BLE library's (SweetBlue's) BleNodeConfig: settings shared by devices and the manager.
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.Interval;

public class BleNodeConfig implements Cloneable
{
	/** Decides whether and how long a dropped link is reconnected. */
	public interface ReconnectFilter
	{
	}

	/** Short-term reconnect retry rate and timeout, long-term retry rate and timeout. */
	public static class DefaultReconnectFilter implements ReconnectFilter
	{
		final Interval shortTermRate, shortTermTimeout, longTermRate, longTermTimeout;

		public DefaultReconnectFilter(Interval shortTermRate, Interval shortTermTimeout, Interval longTermRate, Interval longTermTimeout)
		{
			this.shortTermRate = shortTermRate;
			this.shortTermTimeout = shortTermTimeout;
			this.longTermRate = longTermRate;
			this.longTermTimeout = longTermTimeout;
		}
	}

	public Boolean loggingEnabled = false;
	public Boolean autoStripeWrites = true;
	public ReconnectFilter reconnectFilter = null;

	@Override
	protected BleNodeConfig clone()
	{
		try
		{
			return (BleNodeConfig) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
