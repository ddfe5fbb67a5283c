// Stand-in for the BLE library's (SweetBlue's) DeviceStateListener.
package com.cyritro.sweetblue;

public interface DeviceStateListener extends BleDevice.StateListener
{
}
