/*
 * Static entry points that stop any running Wi-Fi scan and then start the matching task; a null
 * device makes each method return without calling its listener.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.deltaleakdetector.security.WifiSecurity;

/**
 * Convenience methods for managing device connections
 */
public final class DeviceConnector
{
    /**
     * isReboot picks the reboot-and-reconnect task; otherwise deleteCertificates becomes
     * ConnectWifiTask's reconnect flag, so false ends that flow after the join step.
     */
    public static void connectDevice(DeviceConnection device, String ssid, WifiSecurity network, String password, boolean isReboot, boolean deleteCertificates, ConnectListener listener)
    {
        if (device != null)
        {
            if (device.hasState(ConnectionState.SCANNING_WIFI))
            {
                device.stopWifiScan();
            }

            if (isReboot)
            {
                ConnectDeviceTask task = new ConnectDeviceTask(device, ssid, password, network, listener);
                task.start();
            }
            else
            {
                ConnectWifiTask task = new ConnectWifiTask(device, ssid, password, network, deleteCertificates, listener);
                task.start();
            }
        }
    }


    public static void joinNetwork(DeviceConnection device, String ssid, WifiSecurity security, String password, JoinListener listener)
    {
        if (device != null)
        {
            if (device.hasState(ConnectionState.SCANNING_WIFI))
            {
                device.stopWifiScan();
            }
            JoinNetworkTask task = new JoinNetworkTask(device, ssid, password, security, listener);
            task.start();
        }
    }

    /**
     * Unlike the other two methods, this one leaves any Wi-Fi scan running.
     */
    public static void fetchIpAddress(DeviceConnection device, IpAddressCallback listener)
    {
        if (device != null)
        {
            GetIpHelper task = new GetIpHelper(device, listener);
            task.start();
        }
    }

}
