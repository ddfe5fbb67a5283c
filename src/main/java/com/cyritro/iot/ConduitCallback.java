/*
 * Delivers notifications holding a CCID and a ProofOfWork status; the shared NONE instance,
 * checked by identity, means no notification.
 */
package com.cyritro.iot;

import com.cyritro.iot.protocol.ProofOfWork;

public interface ConduitCallback
{
	public static final class Notification
	{		
		public static final Notification NONE = new Notification();
		
		public Ccid ccid;
		public ProofOfWork status;
		
		public final boolean isNone()
		{
			return this == NONE;
		}
	}
	
	void onNotification(Notification notification);
}
