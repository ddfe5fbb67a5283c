/*
 * Drives a device through a full Wi-Fi setup by chaining asynchronous callbacks: it sends the
 * network credentials, reboots the device, reconnects over the proximity link, checks the Wi-Fi
 * status flags, fetches the device's IP address and finally opens the Wi-Fi connection. Each inner
 * listener handles one step's reply, reports it through ConnectListener.onStep and starts the next
 * step only on success, so a failure ends the chain after a single false report. Delayed steps run
 * through the handler from TaskExecutor.getMainHandler(). The retry counter is never reset, so a
 * second start() on the same instance would begin with its retries already used.
 */
package com.cyritro.deltaleakdetector.connection;

import android.os.Handler;

import com.a.a.util.TaskExecutor;
import com.cyritro.core.signal.Packet.ErrorCode;
import com.cyritro.core.signal.ResponseCallback;
import com.cyritro.core.signal.SimpleResponse;
import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.core.signal.WifiGetConfigCommand;
import com.cyritro.core.signal.WifiListener;
import com.cyritro.core.signal.WifiSetListener;
import com.cyritro.core.signal.WifiSetResponse;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;
import com.cyritro.transport.ConnectAttemptHandler;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.ProximityEvents;

import java.net.InetAddress;

/**
 * Helper for connecting devices
 */
public final class ConnectDeviceTask extends DeviceTask
{
    private final Handler handler;
    private final WifiSecurity network;
    private final String ssid;
    private final String password;
    private final ConnectListener listener;
    /**
     * Shared by every BleRetryListener this task creates, so the retry limit applies across all
     * reconnect attempts of one run.
     */
    private int retryCount = 0;
    /**
     * One runnable instance serves the first reconnect and every retry, so each post schedules the
     * same connect action.
     */
    private ConnectBleRunnable connectBleTask = new ConnectBleRunnable();

    public ConnectDeviceTask(DeviceConnection device, String ssid, String password, WifiSecurity network, ConnectListener listener)
    {
        super(device);
        this.network = network;
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
        this.handler = TaskExecutor.getMainHandler();
    }

    /**
     * The reply goes to SetConfigListener, which reboots the device only when the credentials were
     * accepted.
     */
    public void start()
    {
        device.sendMessage(ssid, network, password, new SetConfigListener());
    }

    private void rebootDevice()
    {
        device.sendCommand(new RebootListener());
    }

    /**
     * Drops the current link before scheduling the reconnect 7000 ms later; the outcome of that
     * reconnect arrives at BleInitListener or BleRetryListener.
     */
    private void reconnectAfterReboot()
    {
        device.disconnect();
        handler.postDelayed(connectBleTask, 7000L);
    }

    /**
     * Reads the Wi-Fi status once; JoinNetworkListener reports failure on the first reply that
     * lacks any required flag, with no polling.
     */
    private void joinNetwork()
    {
        WifiGetConfigCommand configRequest = new WifiGetConfigCommand();
        device.sendPacket(configRequest, new JoinNetworkListener());
    }

    private void getIpAddress()
    {
        DeviceConnector.fetchIpAddress(device, new IpAddressListener());
    }

    /**
     * Posts the Wi-Fi connect 100 ms later rather than calling it inside the IP callback; the
     * parameters are final so the anonymous Runnable can capture them.
     */
    private void connectWifi(final InetAddress addr, final String name, final String password)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                device.connectWifi(addr, name, password, new WifiConnectListener());
            }
        }, 100L);
    }


    private class SetConfigListener implements WifiSetListener
    {
        @Override
        public void handle(WifiSetResponse response)
        {
            if (response.isSuccess())
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.SET_CONFIG, true);
                }
                rebootDevice();
            }
            else
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.SET_CONFIG, false);
                }
            }
        }
    }


    private class RebootListener implements ResponseCallback
    {
        @Override
        public void handle(SimpleResponse response)
        {
            if (response.isSuccess())
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.REBOOT_DEVICE, true);
                }
                reconnectAfterReboot();
            }
            else
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.REBOOT_DEVICE, false);
                }
            }
        }
    }

    private class BleInitListener implements ProximityEvents
    {
        @Override
        public void handle(ProximityEvent event)
        {
            // Events in any other state are ignored, so the chain waits for the initialized state
            // before asking for the Wi-Fi status.
            if (event.isInState(ConnectionState.INITIALIZED))
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.CONNECT_BLE, true);
                }
                joinNetwork();
            }
        }
    }

    private class BleRetryListener implements ConnectAttemptHandler
    {
        @Override
        public void handle(StateEntry entry)
        {
            // The check runs before the increment, so retries are scheduled while retryCount is 0,
            // 1 and 2, each 2000 ms later; when it reaches 3 the next failure reports CONNECT_BLE
            // false, giving at most four connect attempts.
            if (retryCount < 3)
            {
                retryCount++;
                handler.postDelayed(connectBleTask, 2000L);
            }
            else
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.CONNECT_BLE, false);
                }
            }
        }
    }

    private class JoinNetworkListener implements WifiListener
    {
        @Override
        public void handle(WifiConfigResponse response)
        {
            // All three flags must be set; for example a response with CONFIGURED and JOINED but
            // not LINKUP counts as a failed join.
            if (response.hasAll(WifiStatusFlag.CONFIGURED, WifiStatusFlag.JOINED, WifiStatusFlag.LINKUP))
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.JOIN_NETWORK, true);
                }
                getIpAddress();
            }
            else
            {
                if (listener != null)
                {
                    listener.onStep(ConnectListener.Step.JOIN_NETWORK, false);
                }
            }
        }
    }

    private class IpAddressListener implements IpAddressCallback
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
                // Forwards the address, name and hostname from the IP lookup as the three
                // arguments of connectWifi.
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

    /**
     * Final step of the chain; the error code from onFailure is not passed on to the listener.
     */
    private class WifiConnectListener implements DeviceConnection.ConnectCallback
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

    private class ConnectBleRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Each attempt registers fresh listener objects, which all share the enclosing task's
            // retryCount.
            device.connectWithCallbacks(new BleInitListener(), new BleRetryListener());
        }
    }
}
