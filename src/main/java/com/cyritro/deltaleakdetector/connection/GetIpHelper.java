/*
 * Asks the device for its network configuration and reports a usable address through
 * IpAddressCallback. When the IPv4 address is unset, loopback or link-local, it falls back to the
 * first address in the response's timeout map that is not fe80-prefixed. If there is none, it
 * resends the same request up to three times at 5000 ms intervals before reporting failure.
 */
package com.cyritro.deltaleakdetector.connection;

import com.a.a.util.TaskExecutor;
import com.cyritro.core.signal.Callback;
import com.cyritro.core.signal.NetConfigResponse;
import com.cyritro.core.signal.NetGetConfigCommand;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.units.Payload;

import java.net.InetAddress;
import java.util.Map;

public final class GetIpHelper extends DeviceTask
{
    final IpAddressCallback listener;
    final ResponseHandler responseHandler = new ResponseHandler();
    final NetGetConfigCommand request = new NetGetConfigCommand();

    public GetIpHelper(DeviceConnection device, IpAddressCallback listener)
    {
        super(device);
        this.listener = listener;
    }

    public final void start()
    {
        device.sendPacket(request, responseHandler);
    }

    private void handleIpInfo(NetConfigResponse r)
    {
        InetAddress addr = r.getIpAddress();
        Map<InetAddress, Long> m = r.getAddressTimeouts();
        if (addr.getHostAddress().contains("0.0.0.0") || addr.getHostAddress().contains("127.0.0.1") || addr.getHostAddress().startsWith("169.254"))
        {
            // Try to get the ipv6 address, if available
            for (InetAddress a : m.keySet())
            {
                // The first key not starting with fe80, ignoring case, is used, so the result
                // depends on the map's iteration order.
                if (!a.getHostAddress().toLowerCase().startsWith("fe80"))
                {
                    device.getManager().getLogger().info("GetIpHelper", "Got an IPV6 address of: " + a.toString());
                    if (listener != null)
                    {
                        listener.onIpAddress(true, a, r.getName(), r.getHostname());
                    }
                    return;
                }
            }
            // If we're still here, then we didn't get an ipv6 address.
            // Lets give the device a few more tries to get a legit ipv4 address.
            if (retryCount < 3)
            {
                // retryCount 0, 1 and 2 each trigger a resend that reuses the same request and
                // handler; the fourth unusable reply reports failure with all values null.
                retryCount++;
                TaskExecutor.getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        device.sendPacket(request, responseHandler);
                    }
                }, 5000L);
            }
            else
            {
                if (listener != null)
                {
                    listener.onIpAddress(false, null, null, null);
                }
            }
        }
        else
        {
            // Ipv4 address is fine, so lets get going...
            device.getManager().getLogger().info("GetIpHelper", "Got an IPV4 address of: " + addr.toString());
            if (listener != null)
            {
                listener.onIpAddress(true, addr, r.getName(), r.getHostname());
            }
        }
    }


    /**
     * Declared below its use; shared by every retry of this instance and never reset.
     */
    private int retryCount = 0;


    private final class ResponseHandler implements Callback
    {
        @Override
        public void handle(Payload payload)
        {
            // The cast assumes the payload is a NetConfigResponse; any other type throws
            // ClassCastException.
            onResponse((NetConfigResponse) payload);
        }

        public final void onResponse(NetConfigResponse r)
        {
            // A failed response reports failure at once, without the retries used for unusable
            // addresses.
            if (r.isSuccess())
            {
                handleIpInfo(r);
            }
            else
            {
                if (listener != null)
                {
                    listener.onIpAddress(false, null, null, null);
                }
            }
        }
    }
}
