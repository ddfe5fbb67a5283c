/*
 * Connects a device to Wi-Fi without a reboot: JoinNetworkTask sets the credentials and waits for
 * the join, then, if the reconnect flag is set, the IP address is fetched and a Wi-Fi connection
 * is opened. Progress goes to ConnectListener as steps, and any failure ends the chain.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.core.signal.Packet.ErrorCode;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.transport.DeviceConnection;

import java.net.InetAddress;

public final class ConnectWifiTask extends DeviceTask
{
    private final WifiSecurity network;
    private final String ssid;
    private final String password;
    private final ConnectListener listener;
    /**
     * When false, a successful join is reported and the task stops there without fetching an IP
     * address or connecting.
     */
    private final boolean reconnect;


    public ConnectWifiTask(DeviceConnection device, String ssid, String password, WifiSecurity network, boolean reconnect, ConnectListener listener)
    {
        super(device);
        this.network = network;
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
        this.reconnect = reconnect;
    }


    public final void start()
    {
        DeviceConnector.joinNetwork(device, ssid, network, password, new JoinResultListener());
    }


    private void fetchIpAddress()
    {
        DeviceConnector.fetchIpAddress(device, new ConnectIpListener());
    }


    /**
     * Called directly from the IP callback with no delay, unlike the 100 ms post in
     * ConnectDeviceTask.
     */
    private void connectWifi(InetAddress addr, String name, String password)
    {
        device.connectWifi(addr, name, password, new WifiJoinListener());
    }


    private final class JoinResultListener implements JoinListener
    {
        @Override
        public final void onResult(JoinResult result)
        {
            if (result.isSuccess())
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.JOIN_NETWORK, true);
                }
                if (reconnect)
                {
                    fetchIpAddress();
                }
            }
            else
            {
                // Without a listener the failure is dropped and nothing further happens.
                if (listener != null)
                {
                    ConnectListener.Step step;
                    JoinStatus status = result.getStatus();
                    // Maps the join failure to a step: JOIN_FAILED is reported as JOIN_NETWORK,
                    // while every other status, for example TIMED_OUT or SET_CONFIG_FAILED, is
                    // reported as SET_CONFIG.
                    switch (status)
                    {
                        case JOIN_FAILED:
                            step = ConnectListener.Step.JOIN_NETWORK;
                            break;
                        default:
                            step = ConnectListener.Step.SET_CONFIG;
                    }
                    listener.onStep(step, false);
                }
            }
        }
    }

    private final class WifiJoinListener implements DeviceConnection.ConnectCallback
    {
        @Override
        public void onSuccess()
        {
            if (listener != null)
            {
                listener.onStep(ConnectListener.Step.CONNECT_WIFI, true);
            }
        }

        @Override
        public void onFailure(ErrorCode errorCode)
        {
            if (listener != null)
            {
                listener.onStep(ConnectListener.Step.CONNECT_WIFI, false);
            }
        }
    }

    private final class ConnectIpListener implements IpAddressCallback
    {
        @Override
        public void onIpAddress(boolean success, InetAddress addr, String name, String hostname)
        {
            if (success)
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.GET_IP_ADDRESS, true);
                }
                // Passes the lookup's address, name and hostname on to connectWifi.
                connectWifi(addr, name, hostname);
            }
            else
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.GET_IP_ADDRESS, false);
                }
            }
        }
    }

}
