/*
 * Keeps the map of DeviceConnections keyed by device identifier and builds the transport each one
 * uses. Lookups return DeviceConnection.NULL_DEVICE instead of null, every map access is guarded
 * by a private lock, and getAll hands out a copy so callers can iterate without holding it.
 * Discovery drops any existing entry for the key, creates a transport for the requested type
 * (NoOpSession when the checks below fail), wraps it in a new tracked connection and notifies the
 * discovery handler. Removing a connection also drops its BLE device from the BLE manager's cache
 * and its entry from the Wi-Fi device manager.
 */
package com.cyritro.transport;

import com.cyritro.iot.IotCore;
import com.cyritro.sweetblue.BleDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class DeviceTracker
{

    private final HashMap<String, DeviceConnection> connections = new HashMap<>();
    private final Object lock = new Object();
    private final DeviceManager host;

    DeviceTracker(final DeviceManager host)
    {
        this.host = host;
    }

    public final DeviceConnection getByKey(String key)
    {
        DeviceConnection deviceConnection;
        synchronized (lock)
        {
            deviceConnection = connections.get(key);
            if (deviceConnection == null)
            {
                deviceConnection = DeviceConnection.NULL_DEVICE;
            }
        }
        return deviceConnection;
    }

    /**
     * Linear scan under the lock that compares the address only against connections whose
     * transport type is WIFI; a null address or no match gives NULL_DEVICE.
     */
    public final DeviceConnection getByInetAddress(InetAddress address)
    {
        if (address != null)
        {
            synchronized (lock)
            {
                Iterator<DeviceConnection> it = connections.values().iterator();
                while (it.hasNext())
                {
                    DeviceConnection deviceConnection = it.next();
                    if (deviceConnection.getTransportType() == TransportType.WIFI)
                    {
                        WifiTransport transport = (WifiTransport) deviceConnection.transport;
                        if (address.equals(transport.getAddress()))
                        {
                            return deviceConnection;
                        }
                    }
                }
            }
        }
        return DeviceConnection.NULL_DEVICE;
    }

    /**
     * With allDevices false, paired connections are kept. Entries are removed through the iterator
     * so the scan can continue, and the cache and Wi-Fi cleanup for each entry runs while the lock
     * is held.
     */
    public final void clear(boolean allDevices)
    {
        synchronized (lock)
        {
            Iterator<DeviceConnection> it = connections.values().iterator();
            while (it.hasNext())
            {
                DeviceConnection c = it.next();
                if (allDevices || !c.isPaired())
                {
                    it.remove();
                    removeCachedDevice(c.getIdentifier());
                    host.getWifiDeviceManager().removeDevice(c.getIdentifier());
                }
            }
        }
    }

    /**
     * Iterates the copy from getAll, so the lock is not held while each disconnect runs;
     * connections in any other state are left alone.
     */
    public final void disconnectAll()
    {
        for (DeviceConnection c : getAll())
        {
            if (c.hasAnyState(ConnectionState.CONNECTED, ConnectionState.CONNECTING, ConnectionState.INITIALIZED))
            {
                c.disconnect();
            }
        }
    }


    public final List<DeviceConnection> getAll()
    {
        synchronized (lock)
        {
            return new ArrayList<>(connections.values());
        }
    }

    /**
     * Tracking is decided by identifier alone, so a different connection object with the same
     * identifier counts as tracked.
     */
    public final boolean isTracked(final DeviceConnection deviceConnection)
    {
        return !getByKey(deviceConnection.getIdentifier()).isNullDevice();
    }

    public final void removeUndiscovered(final DeviceConnection deviceConnection)
    {
        if (isTracked(deviceConnection))
        {
            remove(deviceConnection);

        }
        else
        {
            host.logError(false, "Device undiscovered but we're not tracking the device!");
        }
    }

    /**
     * Picks the transport to fall back to. BLE and IOT move to WIFI when the Wi-Fi manager knows
     * the key, and WIFI moves to IOT when the host has the device stored; every other case gives
     * NULL. For example, BLE goes to WIFI and then to IOT only if both lookups succeed.
     */
    public final TransportType getNextType(String key, TransportType currentTransportType)
    {
        TransportType next;
        switch (currentTransportType)
        {
            case BLE:
                next = host.getWifiDeviceManager().hasDevice(key) ? TransportType.WIFI : TransportType.NULL;
                break;
            case WIFI:
                next = host.hasStoredDevice(key) ? TransportType.IOT : TransportType.NULL;
                break;
            case IOT:
                next = host.getWifiDeviceManager().hasDevice(key) ? TransportType.WIFI : TransportType.NULL;
                break;
            default:
                next = TransportType.NULL;
                break;
        }
        return next;
    }

    /**
     * The device object must match the type, since BLE and WIFI cast it directly. IOT accepts an
     * IotCore or falls back to the host's, and uses NoOpSession when neither is available.
     */
    public final BaseChannel createTransport(Object device, TransportType type)
    {
        BaseChannel transport;
        switch (type)
        {
            case BLE:
                BleDevice b = (BleDevice) device;
                if (b.isNull())
                    transport = new NoOpSession();
                else
                    transport = new com.cyritro.transport.BleTransport(b);
                break;
            case WIFI:
                WifiDevice w = (WifiDevice) device;
                if (w.isActive())
                    transport = new NoOpSession();
                else
                    transport = new WifiTransport(w);
                break;
            case IOT:
                if (device instanceof IotCore)
                {
                    device = (IotCore) device;
                }
                else
                {
                    device = host.getIotCore();
                }
                if (device != null)
                    transport = new IotTransport((IotCore) device);
                else
                    transport = new NoOpSession();
                break;
            default:
                transport = new NoOpSession();
                break;
        }
        // Only logs; the transport is returned either way.
        if (transport.isActive())
        {
            host.logError(false, "Expected new transport to not be null.");
        }
        return transport;
    }


    /**
     * Same choices as createTransport, but each device is looked up by key; IOT additionally
     * requires the host to have the key stored.
     */
    public final BaseChannel createTransportFromKey(final String deviceKey, final TransportType type)
    {
        BaseChannel transport;
        switch (type)
        {
            case BLE:
                BleDevice b = findDevice(deviceKey);
                if (b.isNull())
                    transport = new NoOpSession();
                else
                    transport = new com.cyritro.transport.BleTransport(b);
                break;
            case WIFI:
                WifiDevice w = host.getWifiDeviceManager().getDevice(deviceKey);
                if (w.isActive())
                    transport = new NoOpSession();
                else
                    transport = new WifiTransport(w);
                break;
            case IOT:
                if (host.hasStoredDevice(deviceKey))
                    transport = new IotTransport(host.getIotCore());
                else
                    transport = new NoOpSession();
                break;
            default:
                transport = new NoOpSession();
                break;
        }
        if (transport.isActive())
        {
            host.logError(false, "Expected new transport to not be null.");
        }
        return transport;
    }

    /**
     * Removing the existing entry first, caches included, keeps track from seeing a duplicate
     * identifier and refusing the new connection.
     */
    public final DeviceConnection discover(String key, TransportType type, String deviceName)
    {
        DeviceConnection existing = getByKey(key);
        if (!existing.isNullDevice())
        {
            remove(existing);
        }
        final DeviceConnection discovered = newConnection(createTransportFromKey(key, type), key, deviceName);
        host.getDiscoveryHandler().notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.DISCOVERED, discovered);
        return discovered;
    }

    /**
     * The Wi-Fi manager registers the device with its address first, and that registered device
     * backs the new transport.
     */
    public final DeviceConnection discoverWifi(String key, final InetAddress address, String deviceName)
    {
        DeviceConnection existing = getByKey(key);
        if (!existing.isNullDevice())
        {
            remove(existing);
        }
        final DeviceConnection discovered = newConnection(createTransport(host.getWifiDeviceManager().registerDevice(key, deviceName, address), TransportType.WIFI), key, deviceName);
        host.getDiscoveryHandler().notifyDevice(DeviceManager.DiscoveryListener.DiscoveryState.DISCOVERED, discovered);
        return discovered;
    }

    /**
     * Unlike discover, an existing connection is returned unchanged and the given device and type
     * are ignored; the attempt is logged.
     */
    public final DeviceConnection createConnection(final String deviceName, Object device, final String deviceKey, final TransportType type)
    {
        DeviceConnection c = getByKey(deviceKey);
        if (c.isNullDevice())
        {
            c = newConnection(createTransport(device, type), deviceKey, deviceName);
        }
        else
        {
            host.logError(false, "Already have a device but tried to create a new one.");
        }
        return c;
    }

    /**
     * onTick runs for each connection while the lock is held, so a tick that changes the map on
     * this thread would break the iteration.
     */
    public final void tickAll(final long timeNow)
    {
        synchronized (lock)
        {
            for (DeviceConnection connection : connections.values())
            {
                connection.onTick(timeNow);
            }
        }
    }


    /**
     * Touches only the map; remove also clears the BLE cache and the Wi-Fi manager entry.
     */
    final void removeFromMap(DeviceConnection connection)
    {
        synchronized (lock)
        {
            connections.remove(connection.getIdentifier());
        }
    }

    final void remove(DeviceConnection device)
    {
        removeFromMap(device);
        removeCachedDevice(device.getIdentifier());
        host.getWifiDeviceManager().removeDevice(device.getIdentifier());
    }


    /**
     * Linear search by DeviceKeys.of over the BLE manager's list; returns BleDevice.NULL rather
     * than null when nothing matches.
     */
    private BleDevice findDevice(String deviceKey)
    {
        for (BleDevice device : host.getBleManager().getDevices_List())
        {
            String key = DeviceKeys.of(device);
            if (key.equals(deviceKey))
            {
                return device;
            }
        }
        return BleDevice.NULL;
    }


    /**
     * A duplicate identifier is logged and the map entry is not replaced; the check and the insert
     * take the lock separately.
     */
    final void track(DeviceConnection device)
    {
        if (!isTracked(device))
        {
            synchronized (lock)
            {
                connections.put(device.getIdentifier(), device);
            }
        }
        else
        {
            host.logError(false, "Already have a device");
        }
    }


    private DeviceConnection newConnection(final BaseChannel transport, final String deviceKey, final String deviceName)
    {
        final DeviceConnection device = new DeviceConnection(host, transport, deviceKey, deviceName);
        track(device);
        return device;
    }

    /**
     * Scans a copy of the BLE manager's list, skips null devices and null keys, and removes only
     * the first match.
     */
    private void removeCachedDevice(final String deviceKey)
    {
        @SuppressWarnings("unchecked") List<BleDevice> devices = new ArrayList(host.getBleManager().getDevices_List());

        BleDevice inCache = null;
        for (BleDevice d : devices)
        {
            if (d == null)
            {
                continue;
            }
            String key = DeviceKeys.of(d);
            if (key != null && key.equals(deviceKey))
            {
                inCache = d;
                break;
            }
        }
        if (inCache != null)
        {
            host.getBleManager().removeDeviceFromCache(inCache);
        }
    }
}
