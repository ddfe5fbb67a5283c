/*
 * Sends Wi-Fi credentials to a device, issues a join command and then polls the device's Wi-Fi
 * status every 3000 ms until it reports configured, joined and link up. JoinListener receives the
 * outcome once, as SUCCESS, SET_CONFIG_FAILED, JOIN_FAILED or TIMED_OUT. The status command, its
 * callback and the poll runnable are single instances reused on every cycle, and pollCount is
 * never reset.
 */
package com.cyritro.deltaleakdetector.connection;

import android.os.Handler;

import com.a.a.util.TaskExecutor;
import com.cyritro.deltaleakdetector.connection.JoinListener.JoinResult;
import com.cyritro.deltaleakdetector.connection.JoinListener.JoinStatus;
import com.cyritro.core.signal.GenericResponse;
import com.cyritro.core.signal.Listener;
import com.cyritro.core.signal.NetCommand;
import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.core.signal.WifiGetConfigCommand;
import com.cyritro.core.signal.WifiListener;
import com.cyritro.core.signal.WifiSetListener;
import com.cyritro.core.signal.WifiSetResponse;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.units.Payload;

public final class JoinNetworkTask extends DeviceTask
{
    private final Handler handler;
    private final WifiSecurity network;
    private final String ssid;
    private final String password;
    private final JoinListener listener;
    private final WifiGetConfigCommand configRequest = new WifiGetConfigCommand();
    private final JoinStatusListener joinCallback = new JoinStatusListener();
    private final PollRunnable pollRunnable = new PollRunnable();

    private int pollCount = 0;


    public JoinNetworkTask(DeviceConnection device, String ssid, String password, WifiSecurity network, JoinListener listener)
    {
        super(device);
        this.ssid = ssid;
        this.password = password;
        this.network = network;
        this.listener = listener;
        this.handler = TaskExecutor.getMainHandler();
    }

    public final void start()
    {
        device.sendMessage(ssid, network, password, new SetConfigResultListener());
    }

    private void requestJoin()
    {
        // A success reply only starts polling; the join itself is confirmed later by the status
        // flags.
        NetCommand joinCommand = new NetCommand((byte) 0x01);
        device.sendPacket(joinCommand, new JoinResponseListener());

    }

    private void startPolling()
    {
        // The first status read happens 3000 ms after the join command is accepted.
        handler.postDelayed(pollRunnable, 3000L);
    }

    private final class SetConfigResultListener implements WifiSetListener
    {
        @Override
        public final void handle(WifiSetResponse response)
        {
            if (response.isSuccess())
            {
                requestJoin();
            }
            else
            {
                if (listener != null)
                {
                    listener.onResult(new JoinResult(JoinStatus.SET_CONFIG_FAILED));
                }
            }
        }
    }

    private final class JoinResponseListener implements Listener
    {
        @Override
        public void handle(Payload payload)
        {
            // The cast assumes the payload is a GenericResponse; any other type throws
            // ClassCastException.
            handleJoinResponse((GenericResponse)payload);
        }

        public final void handleJoinResponse(GenericResponse response)
        {
            if (response.isSuccess())
            {
                startPolling();
            }
            else
            {
                if (listener != null)
                {
                    listener.onResult(new JoinResult(JoinStatus.JOIN_FAILED));
                }
            }
        }
    }

    private final class JoinStatusListener implements WifiListener
    {

        @Override
        public final void handle(WifiConfigResponse response)
        {
            if (response.hasAll(WifiStatusFlag.CONFIGURED, WifiStatusFlag.JOINED, WifiStatusFlag.LINKUP))
            {
                if (listener != null)
                {
                    listener.onResult(new JoinResult(JoinStatus.SUCCESS));
                }
            }
            else
            {
                // A missing flag schedules another poll instead of failing; only the poll limit
                // ends this loop without success.
                handler.postDelayed(pollRunnable, 3000L);
            }
        }
    }

    private final class PollRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            pollCount++;
            // Runs 1 to 9 each send a status request and run 10 reports TIMED_OUT, so nine
            // requests over about 30 seconds of delays, plus reply time, are made before giving
            // up.
            if (pollCount < 10)
            {
                device.sendPacket(configRequest, joinCallback);
            }
            else
            {
                if (listener != null)
                {
                    listener.onResult(new JoinResult(JoinStatus.TIMED_OUT));
                }
            }
        }
    }

}
