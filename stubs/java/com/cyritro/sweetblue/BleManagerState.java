// Stand-in for the BLE library's (SweetBlue's) BleManagerState: the phone's Bluetooth radio state.
package com.cyritro.sweetblue;

public enum BleManagerState
{
	OFF,
	TURNING_OFF,
	ON
}
