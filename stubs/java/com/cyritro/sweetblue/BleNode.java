// Stand-in for the BLE library's (SweetBlue's) BleNode: holds the connection-fail verdict type.
package com.cyritro.sweetblue;

public abstract class BleNode
{
	public interface ConnectionFailListener
	{
		/** A fail listener's verdict: try connecting again, or give up. */
		final class Please
		{
			private final boolean retry;

			private Please(boolean retry)
			{
				this.retry = retry;
			}

			public static Please retry()
			{
				return new Please(true);
			}

			public static Please doNotRetry()
			{
				return new Please(false);
			}

			public boolean isRetry()
			{
				return retry;
			}
		}
	}
}
