/*
 * Discovers DNS-SD services through Android's NsdManager. scanning holds the state the caller
 * asked for, and resolving marks an NsdManager start or stop request still in flight. start and
 * stop issue a request only when none is pending, and the discovery listener reconciles the two
 * when NsdManager answers. Every read and write of both flags holds the instance lock, shared by
 * the synchronized methods and the listener. dispatch resolves one found record and reports the
 * outcome through the callback.
 */
package com.cyritro.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.N)
final class NsdScanner implements TransportHolder.ServiceTransport {

    private final TransportHolder.ServiceListener callback;
    private final NsdManager nsdManager;
    /**
     * NsdManager needs the same listener instance for stopServiceDiscovery as was given to
     * discoverServices, so one instance is kept for the object's lifetime.
     */
    private NsdDiscoveryListener discoveryListener;
    private boolean resolving;
    private String serviceType;
    private boolean scanning;


    public NsdScanner(Context context, TransportHolder.ServiceListener callback)
    {
        discoveryListener = new NsdDiscoveryListener();
        this.callback = callback;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }


    @Override
    public synchronized void start(String serviceType)
    {
        if (scanning)
        {
            Log.e("P_NsdManager", "Tried to start scan when it's already started!");
        }
        else
        {
            this.serviceType = serviceType;
            // If a stop is still pending, only scanning is set; onDiscoveryStopped then sees it
            // and restarts discovery.
            if (!resolving)
            {
                startDiscovery(this.serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                resolving = true;
            }
            scanning = true;
        }
    }


    @Override
    public synchronized void stop()
    {
        if (!scanning)
        {
            Log.e("P_NsdManager", "Tried to stop scanning when scanning is not running!");
        }
        else
        {
            // Trace: start calls discoverServices and sets both flags. A stop before
            // onDiscoveryStarted only clears scanning. onDiscoveryStarted then sees !scanning and
            // stops discovery, and onDiscoveryStopped finally clears resolving.
            if (!resolving)
            {
                stopDiscovery(discoveryListener);
                resolving = true;
            }
            scanning = false;
        }
    }

    @Override
    public boolean isRunning()
    {
        // Always false, whatever the scan state.
        return false;
    }


    @Override
    public void dispatch(final ServiceRecord record)
    {
        NsdServiceInfo info = record.getNsdInfo();
        nsdManager.resolveService(info, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                if (callback != null)
                {
                    // A failed resolve hands back the unresolved record through onAdd.
                    callback.onAdd(record);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                if (callback != null)
                {
                    // The "id" TXT attribute becomes the record's name, decoded with the platform
                    // default charset; it is "" when absent.
                    byte[] attrib = serviceInfo.getAttributes().get("id");
                    String name = attrib != null ? new String(attrib) : "";
                    callback.onRemove(new ServiceRecord(serviceInfo, name));
                }
            }
        });
    }


    private void startDiscovery(String serviceType, int protocolType, NsdManager.DiscoveryListener discoveryListener)
    {
        nsdManager.discoverServices(serviceType, protocolType, discoveryListener);
    }


    private void stopDiscovery(NsdManager.DiscoveryListener discoveryListener)
    {
        nsdManager.stopServiceDiscovery(discoveryListener);
    }


    private final class NsdDiscoveryListener implements NsdManager.DiscoveryListener
    {
        @Override
        public void onDiscoveryStopped(String serviceType)
        {
            if (callback != null)
            {
                // A stop of discovery is reported through onStarted.
                callback.onStarted();
            }
            synchronized (NsdScanner.this)
            {
                // A start that arrived while stopping is honoured here by starting again, which
                // leaves resolving set.
                if (scanning)
                {
                    startDiscovery(NsdScanner.this.serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                } else
                {
                    resolving = false;
                }
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType)
        {
            if (callback != null)
            {
                // A start of discovery is reported through onStopped.
                callback.onStopped();
            }
            synchronized (NsdScanner.this)
            {
                if (!scanning)
                {
                    stopDiscovery(discoveryListener);
                }
                else
                {
                    resolving = false;
                }
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode)
        {
            if (callback != null)
            {
                // Only reports the error code; both flags are left as they were.
                callback.onNameChanged(String.valueOf(errorCode));
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode)
        {
            if (callback != null)
            {
                callback.onNameSet(String.valueOf(errorCode));
            }
            synchronized (NsdScanner.this)
            {
                // Clearing both flags lets the next start issue a fresh discoverServices.
                resolving = false;
                scanning = false;
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo)
        {
            if (callback != null)
            {
                // Lost services are reported through onUpdate.
                callback.onUpdate(new ServiceRecord(serviceInfo));
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo)
        {
            if (callback != null)
            {
                // Found services are reported through onRecord.
                callback.onRecord(new ServiceRecord(serviceInfo));
            }
        }
    }
}
