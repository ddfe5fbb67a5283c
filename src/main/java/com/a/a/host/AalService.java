package com.a.a.host;

import android.app.Service;

public abstract class AalService extends Service implements AalServiceCallbacks {
	private final AalServiceManager serviceManager;
	
	{
		// The manager requires AalServiceCallbacks, which this class implements.
		serviceManager = new AalServiceManager(this);
	}
}
