// Stand-in for rxdnssd's BonjourService (com.github.andriydruk:rxdnssd, not served): one DNS-SD
// service as browsing, resolving and querying fill it in.
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.Map;

public final class BonjourService
{
	final String serviceName;
	final String type;
	final boolean lost;
	final int port;
	final Inet4Address inet4Address;
	final Map<String, String> txtRecords;

	BonjourService(String serviceName, String type, boolean lost, int port, Inet4Address inet4Address, Map<String, String> txtRecords)
	{
		this.serviceName = serviceName;
		this.type = type;
		this.lost = lost;
		this.port = port;
		this.inet4Address = inet4Address;
		this.txtRecords = txtRecords;
	}

	public boolean isLost() { return lost; }

	public String getServiceName() { return serviceName; }

	public int getPort() { return port; }

	/** null until queryRecords. */
	public Inet4Address getInet4Address() { return inet4Address; }

	public Map<String, String> getTxtRecords() { return txtRecords == null ? Collections.<String, String>emptyMap() : txtRecords; }
}
