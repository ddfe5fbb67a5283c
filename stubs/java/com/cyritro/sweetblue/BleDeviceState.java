// Stand-in for the BLE library's (SweetBlue's) BleDeviceState: the states a BleDevice can be in.
package com.cyritro.sweetblue;

public enum BleDeviceState
{
	NULL,
	UNDISCOVERED,
	DISCOVERED,
	DISCONNECTED,
	CONNECTING_OVERALL,
	CONNECTING,
	RECONNECTING_SHORT_TERM,
	SERVICES_DISCOVERED,
	INITIALIZED
}
