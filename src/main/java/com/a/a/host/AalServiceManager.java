package com.a.a.host;

import android.app.Service;
import android.os.Binder;

import java.util.HashSet;
import java.util.Set;

public class AalServiceManager {
	private AalServiceCallbacks serviceCallbacks;
	private final LocalBinder binder = new LocalBinder();
	private Set<Object> components = new HashSet<Object>();
	private Service service;
	
	/**
	 * Throws IllegalAccessError unless the service implements AalServiceCallbacks.
	 */
	public AalServiceManager(Service service) {
		this.service = service;
		
		if(service instanceof AalServiceCallbacks) {
			serviceCallbacks = (AalServiceCallbacks)service;
		}
		else
			throw new IllegalAccessError("ServiceManager can only be initialized with a Service which implements the IAalService interface!");	
	}
	
	/**
	 * Returns the owning service for in-process binding. The unchecked cast means a wrong T fails
	 * at the caller with ClassCastException.
	 */
	public class LocalBinder extends Binder {
		@SuppressWarnings("unchecked")
		public <T extends Service> T getService() {
			return (T)serviceCallbacks;
		}
	}
}
