/*
 * Runs mDNS service discovery through JmDNS, with every JmDNS call queued on one WorkerThread. The
 * constructor queues registration, which resolves a bind address, creates the JmDNS instance and
 * only then sets scanning, so scanning also serves as the "instance ready" flag. start and
 * dispatch act at once when scanning is set, and otherwise re-post themselves every 25 ms until it
 * is. startListening takes a multicast lock and adds the service listener; stop clears scanning,
 * releases the lock and closes JmDNS. Results and errors reach the TransportHolder.ServiceListener
 * callback from the event listener, the delegate and the worker tasks.
 */
package com.cyritro.transport;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Collection;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

@SuppressWarnings("WeakerAccess")
public class JmDnsScanner implements TransportHolder.ServiceTransport
{

    private final ServicesCollectorListener collectorListener;
    private final WifiManager wifiManager;
    private final TransportHolder.ServiceListener callback;
    private final WorkerThread worker;
    private final JmDnsScanner.ServiceEventListener serviceEventListener;
    private JmDNS jmdns;
    private boolean scanning = false;
    /**
     * Service type in JmDNS form, set by start and read by the task that startListening queues.
     */
    private String hostName;
    /**
     * Static, so one lock slot is shared by every JmDnsScanner instance; startListening replaces
     * it and stop releases whatever is held.
     */
    private static WifiManager.MulticastLock multicastLock;


    JmDnsScanner(Context context, TransportHolder.ServiceListener callback)
    {
        collectorListener = new ServicesCollectorListener();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.callback = callback;
        serviceEventListener = new ServiceEventListener();
        worker = new WorkerThread("JmDns Thread");
        // Registration is only queued here, so a start that follows soon after usually finds
        // scanning still false and polls.
        registerJmdns();
    }


    @Override
    public final void start(String serviceType)
    {
        // Create the match string first
        hostName = serviceType + ".local.";
        // For example, "_hap._tcp" has become "_hap._tcp.local.", the type string later passed to
        // addServiceListener.
        if (scanning)
        {
            startListening();
        }
        else
        {
            // Everything has to go on the worker thread, so send the task to register jmdns
            worker.postDelayed(new Runnable()
            {

                // The same Runnable instance is re-posted, so this flag survives retries.
                // Registration is queued at most once per start call, even if jmdns stays null
                // over many polls.
                boolean registering = false;

                @Override
                public final void run()
                {
                    // After stop closes JmDNS, jmdns is null, so a later start re-registers here.
                    if (jmdns == null)
                    {
                        if (!registering)
                        {
                            registering = true;
                            registerJmdns();
                        }
                    }
                    if (scanning)
                    {
                        startListening();
                    }
                    else
                    {
                        // Schedule again
                        worker.postDelayed(this, 25);
                    }
                }
            }, 25);
        }
    }


    @Override
    public final void stop()
    {
        scanning = false;
        // scanning is cleared on the caller's thread before this task runs, so polling tasks from
        // start and dispatch keep re-posting instead of acting.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {

                if (multicastLock != null && multicastLock.isHeld())
                {
                    multicastLock.release();
                }
                if (jmdns != null)
                {
                    try
                    {
                        // jmdns is set to null only when close succeeds. On failure the instance
                        // is kept, and the message goes to onNameChanged.
                        jmdns.close();
                        jmdns = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (callback != null)
                        {
                            callback.onNameChanged(e.getMessage());
                        }
                    }
                }
            }
        });
    }


    @Override
    public final void dispatch(final ServiceRecord record)
    {
        if (scanning)
        {
            // If scanning is set but there is no instance, the record is logged and dropped rather
            // than queued.
            if (jmdns == null)
            {
                DeviceManager.getInstance().getLogger().info("JmDnsManager", "Found a service after scan has stopped. Ignoring service (restart the scan to find it again and resolve.");
            }
            else
            {
                requestServiceInfo(record);
            }
        }
        else
        {
            // Everything has to go on the worker thread, so send the task to request service info
            worker.postDelayed(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (scanning)
                    {
                        requestServiceInfo(record);
                    }
                    else
                    {
                        // Schedule again
                        worker.postDelayed(this, 25);
                    }
                }
            }, 25);
        }
    }

    @Override
    public final boolean isRunning()
    {
        // Always false, regardless of scanning.
        return false;
    }


    /**
     * Delegate set on the JmDNS instance. When JmDNS gives up after an I/O error, each ServiceInfo
     * in its collection is passed to onAdd; an empty collection reports nothing.
     */
    private final class ServicesCollectorListener implements JmDNS.Delegate
    {

        @Override
        public void cannotRecoverFromIOError(JmDNS jmdns, Collection<ServiceInfo> collection)
        {
            if (callback != null && collection.size() > 0)
            {
                for (ServiceInfo info : collection)
                {
                    callback.onAdd(new ServiceRecord(info));
                }
            }
        }
    }


    private void registerJmdns()
    {
        worker.post(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    InetAddress addr;
                    int intAdd = wifiManager.getConnectionInfo().getIpAddress();
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                    {
                        intAdd = Integer.reverseBytes(intAdd);
                    }
                    addr = InetAddress.getByAddress(ByteUtils.intToBytes(intAdd));
                    // Host setting: JmDNS binds to the address of the system property
                    // "mdns.bind.address", loopback unless set, so no multicast leaves the
                    // machine; "wifi" keeps the phone's Wi-Fi address.
                    String bind = System.getProperty("mdns.bind.address", "127.0.0.1");
                    if (!bind.equals("wifi"))
                    {
                        addr = InetAddress.getByName(bind);
                    }
                    // InetAddress.toString has the form host/address, and that string is the name
                    // JmDNS is created with.
                    String name = InetAddress.getByName(addr.getHostName()).toString();
                    jmdns = JmDNS.create(addr, name);
                    jmdns.setDelegate(collectorListener);
                    // Set last, so scanning is true only once jmdns and its delegate are in place.
                    // On IOException it stays false, and the polling tasks keep waiting.
                    scanning = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void requestServiceInfo(final ServiceRecord record)
    {
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Passes record.getHost() as the type argument; a resolved result arrives
                    // later through serviceResolved.
                    jmdns.requestServiceInfo(record.getHost(), record.getName());
                }
                catch (Exception e)
                {
                    // Any failure, including a null jmdns after stop, hands the unresolved record
                    // to onAdd.
                    e.printStackTrace();
                    if (callback != null)
                    {
                        callback.onAdd(record);
                    }
                }
            }
        });
    }


    private void startListening()
    {
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A new lock is created and acquired on every startListening. Any earlier
                    // lock still held is released first, so stop only has the current one.
                    if (multicastLock != null && multicastLock.isHeld())
                    {
                        multicastLock.release();
                    }
                    multicastLock = wifiManager.createMulticastLock("GoIpDnsLock");
                    // With reference counting, each acquire needs a matching release. This lock is
                    // acquired once, so the single release in stop or in the next startListening
                    // frees it.
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();
                    jmdns.addServiceListener(hostName, serviceEventListener);
                    // Success is reported through onStopped once the listener is added; any
                    // exception's message goes to onNameSet instead.
                    if (callback != null)
                    {
                        callback.onStopped();
                    }
                }
                catch (Exception e)
                {
                    if (callback != null)
                    {
                        callback.onNameSet(e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Maps JmDNS events to the callback: added goes to onRecord, removed to onUpdate and resolved
     * to onRemove, each wrapping the event's ServiceInfo in a ServiceRecord.
     */
    private final class ServiceEventListener implements ServiceListener
    {
        @Override
        public void serviceAdded(ServiceEvent event)
        {
            if (callback != null)
            {
                callback.onRecord(new ServiceRecord(event.getInfo()));
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            if (callback != null)
            {
                callback.onUpdate(new ServiceRecord(event.getInfo()));
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            ServiceInfo info = event.getInfo();
            // Resolved services are reported only when info.getInetAddress() is non-null.
            if (info.getInetAddress() != null && callback != null)
            {
                callback.onRemove(new ServiceRecord(event.getInfo()));
            }
        }
    }
}
