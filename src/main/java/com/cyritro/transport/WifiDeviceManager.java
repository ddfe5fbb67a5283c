/*
 * Keeps the app's Wi-Fi devices keyed by pairing id and turns DNS-SD discovery events from a
 * TransportHolder into found, updated and lost callbacks on a DeviceListener. ScanCallbacks moves
 * each event onto the manager's worker thread. There, unknown service names wait in
 * pendingServices and are handed to the scanner one at a time for resolution. When a resolved
 * record carries a pairing id, its device is registered or refreshed and the next pending record
 * is dispatched. The scanning flag is set by startScan and stopScan and also by the scanner's
 * start and stop callbacks.
 */
package com.cyritro.transport;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

final class WifiDeviceManager
{
    private static WifiDeviceManager INSTANCE = null;

    public static WifiDeviceManager getInstance(Context context)
    {
        // Created lazily on the first call from the application context; later calls ignore their
        // context argument.
        return INSTANCE == null ? (INSTANCE = new WifiDeviceManager(context.getApplicationContext())) : INSTANCE;
    }

    private boolean scanning;
    private final ArrayList<ServiceRecord> pendingServices = new ArrayList<>(0);
    private final HashMap<String, WifiDevice> devices = new HashMap<>(0);
    private DeviceListener listener;
    private final TransportHolder.ServiceListener discoveryListener = new ScanCallbacks();
    private final Context context;
    private final WorkerThread workerThread;
    private final TransportHolder scanner;

    private WifiDeviceManager(Context context)
    {
        this.context = context.getApplicationContext();
        workerThread = new WorkerThread("WifiManager Thread");
        // Uses NSD on Nougat and later and JmDNS otherwise; setBackend can change this afterwards.
        DnsSdBackend backend = ByteUtils.isAtLeastNougat() ? DnsSdBackend.NSD : DnsSdBackend.JMDNS;
        scanner = new TransportHolder(getContext(), backend, discoveryListener);
    }

    public final void setBackend(DnsSdBackend backend)
    {
        scanner.setKind(backend);
    }

    public final void setListener(DeviceListener listener)
    {
        this.listener = listener;
    }

    public final WifiDevice registerDevice(String uuid, String name, InetAddress address)
    {
        // A key that is already registered returns the existing device unchanged, ignoring the new
        // name and address.
        if (hasDevice(uuid))
        {
            return getDevice(uuid);
        }
        WifiDevice device = new WifiDevice(this, uuid, name, address, false);
        devices.put(uuid, device);
        return device;
    }

    public final WifiDevice getDevice(String uuid)
    {
        return devices.containsKey(uuid) ? devices.get(uuid) : WifiDevice.EMPTY;
    }

    public final boolean hasDevice(String uuid)
    {
        // isActive is true only for the placeholder, so this is true exactly when uuid is
        // registered.
        return !getDevice(uuid).isActive();
    }

    public final Context getContext()
    {
        return context;
    }

    public final void startScan(String serviceType)
    {
        // Logs and returns without calling the scanner when the flag is already set.
        if (isScanning())
        {
            getLogger().warn("P_WifiManager", "Start scan called when already scanning.");
            return;
        }
        getLogger().info("P_WifiManager", "Starting wifi scan for devices...");
        markScanStarted();
        scanner.start(serviceType);
    }

    public final void stopScan()
    {
        if (isScanning())
        {
            getLogger().info("P_WifiManager", "Stopping wifi device scan.");
            scanner.stop();
            markScanStopped();
        }
        else
        {
            getLogger().warn("P_WifiManager", "Stop scan called when not scanning.");
        }
    }

    final boolean isOffWorkerThread()
    {
        // Compares against the worker's Thread object, which lets ScanCallbacks run handlers
        // inline when already on that thread.
        return Thread.currentThread() != workerThread.getThread();
    }

    final void runOnWorker(Runnable r)
    {
        workerThread.post(r);
    }

    final void removeDevice(String uuid)
    {
        // The only removal from devices: onServiceRemoved reports a device as lost but leaves it
        // registered.
        devices.remove(uuid);
    }

    private void onServiceAdded(ServiceRecord record)
    {
        String name = record.getName();
        WifiDevice device = findDeviceByName(name);
        // A name that is already registered skips resolution and notifies onDeviceUpdated
        // immediately; an unknown name is queued at most once.
        if (!device.isActive())
        {
            if (listener != null)
            {
                listener.onDeviceUpdated(device);
            }
        }
        else
        {
            if (!isPending(name))
            {
                pendingServices.add(record);
            }
        }
        // When this call added the only entry, nothing else is resolving, so resolution starts
        // here. A second queued record waits for the resolveNextPending call at the end of
        // onServiceResolved. Size 1 also holds when the record was known or already pending, which
        // dispatches the queued record again.
        if (pendingServices.size() == 1)
        {
            resolveNextPending();
        }
    }

    private Logger getLogger()
    {
        return DeviceManager.getInstance().getLogger();
    }


    private void onServiceResolved(ServiceRecord record)
    {
        String pairingId = record.getPairingId();
        // There are three outcomes. An empty pairing id drops the record. A registered id while
        // the scanner reports not running also drops it. Otherwise the device is registered or
        // refreshed and the listener is told.
        if (true == pairingId.isEmpty())
        {
            removePending(record.getName());
        }
        else if (hasDevice(pairingId) && !scanner.isRunning())
        {
            removePending(record.getName());
        }
        else
        {
            removePending(record.getName());
            WifiDevice existing = getDevice(pairingId);
            boolean known;
            // known is true when the id is already registered; only a new id creates a device,
            // named and addressed from this record.
            if (!(known = !existing.isActive()))
            {
                existing = registerDevice(pairingId, record.getName(), record.getAddress());
                existing.setPairingId(record.getPairingId());
            }
            // Adds the "Re-" prefix for a known device, giving "Re-Found device ...".
            getLogger().info("P_WifiManager", String.format("%sFound device '%s' at %s, with pairing id of %s", known ? "Re-" : "", record.getName(), record.getAddress().toString(), record.getPairingId()));
            if (listener != null)
            {
                if (known)
                {
                    listener.onDeviceUpdated(existing);
                }
                else
                {
                    listener.onDeviceFound(existing);
                }
            }
        }
        // Runs for every outcome, so the queue keeps advancing even when the record is dropped.
        resolveNextPending();
    }

    private void onServiceRemoved(ServiceRecord record)
    {
        String name = record.getName();
        removePending(name);
        WifiDevice device = findDeviceByName(name);
        // WifiDevice does not override equals, so this is an identity test against the placeholder
        // that findDeviceByName returns when nothing matches.
        if (!device.equals(WifiDevice.EMPTY))
        {
            getLogger().info("P_WifiManager", String.format("Device '%s' with pairing id of %s is no longer found.", name, record.getPairingId()));
            if (listener != null)
            {
                listener.onDeviceLost(device);
            }
        }
    }

    private WifiDevice findDeviceByName(String name)
    {
        // A linear scan over registered devices; when two devices share a name, HashMap iteration
        // order decides which one is returned.
        for (String uuid : devices.keySet())
        {
            if (devices.get(uuid).getName().equals(name))
            {
                return devices.get(uuid);
            }
        }
        return WifiDevice.EMPTY;
    }

    private boolean isPending(String name)
    {
        boolean pending = false;
        for (int i = 0; i < pendingServices.size(); i++)
        {
            if (pendingServices.get(i).getName().equals(name))
            {
                pending = true;
                break;
            }
        }
        return pending;
    }

    private void removePending(String name)
    {
        // pendingServices holds at most one record per name, because onServiceAdded is the only
        // place that adds to it and it checks isPending first.
        for (int i = 0; i < pendingServices.size(); i++)
        {
            if (pendingServices.get(i).getName().equals(name))
            {
                pendingServices.remove(i);
            }
        }
    }

    private void resolveNextPending()
    {
        // Dispatches at most one record per call: the first whose name is still unregistered.
        // Records whose name became known stay queued until they are removed by name.
        for (ServiceRecord record : pendingServices)
        {
            if (findDeviceByName(record.getName()).isActive()) {
                scanner.dispatch(record);
                break;
            }
        }
    }


    private boolean isScanning()
    {
        return scanning;
    }

    private void markScanStarted()
    {
        scanning = true;
    }

    private void markScanStopped()
    {
        scanning = false;
    }

    public interface DeviceListener
    {
        void onDeviceFound(WifiDevice device);

        void onDeviceUpdated(WifiDevice device);

        void onDeviceLost(WifiDevice device);
    }

    /**
     * Each handler runs on the worker thread and posts itself there when called from another
     * thread. This keeps devices and pendingServices confined to one thread for these events.
     */
    private final class ScanCallbacks implements TransportHolder.ServiceListener
    {
        @Override
        public final void onRecord(final ServiceRecord record)
        {
            if (isOffWorkerThread())
            {
                runOnWorker(new Runnable()
                {
                    @Override public void run()
                    {
                        onServiceAdded(record);
                    }
                });
            }
            else
            {
                onServiceAdded(record);
            }
        }

        @Override
        public final void onUpdate(final ServiceRecord record)
        {
            if (isOffWorkerThread())
            {
                runOnWorker(new Runnable()
                {
                    @Override public void run()
                    {
                        onServiceRemoved(record);
                    }
                });
            }
            else
            {
                onServiceRemoved(record);
            }
        }

        @Override
        public final void onRemove(final ServiceRecord record)
        {
            if (isOffWorkerThread())
            {
                runOnWorker(new Runnable()
                {
                    @Override public void run()
                    {
                        onServiceResolved(record);
                    }
                });
            }
            else
            {
                onServiceResolved(record);
            }
        }

        @Override
        public final void onAdd(final ServiceRecord record)
        {
            if (isOffWorkerThread())
            {
                runOnWorker(new Runnable()
                {
                    @Override public void run()
                    {
                        resolveNextPending();
                    }
                });
            }
            else
            {
                resolveNextPending();
            }
        }

        @Override
        public final void onNameSet(String error)
        {
            // Clears the flag after a start failure so startScan can be called again.
            getLogger().error("P_WifiManager", "Couldn't start scan because of " + error);
            markScanStopped();
        }

        @Override
        public final void onNameChanged(String error)
        {
            getLogger().error("P_WifiManager", "Couldn't stop scan because of " + error);
        }

        @Override
        public final void onStarted()
        {
            // Clears the scanning flag; ServiceDiscovery calls onStarted at the end of stop.
            markScanStopped();
        }

        @Override
        public final void onStopped()
        {
            // Sets the scanning flag; ServiceDiscovery calls onStopped at the end of start.
            markScanStarted();
        }
    }

}
