/*
 * Discovers DNS-SD services through DnsServiceResolver and reports changes to a
 * TransportHolder.ServiceListener. Each resolve result replaces latestServices, and syncServices
 * compares it with foundServices. Records that are no longer present are removed and passed to
 * onUpdate, and new ones are kept and passed to onRemove through notifyAdded. start and stop run
 * the resolver and then call onStopped and onStarted respectively.
 */
package com.cyritro.transport;

import android.content.Context;

import com.dalritix.resolver.DnsQuery;
import com.dalritix.resolver.DnsServiceResolver;
import com.dalritix.resolver.ResolverConfig;

import java.util.ArrayList;
import java.util.Map;

final class ServiceDiscovery implements TransportHolder.ServiceTransport
{

    /**
     * Holds the records already reported to the listener, while latestServices holds the last
     * resolve result. Both lists compare entries with ServiceRecord.equals, that is, by backend
     * and name.
     */
    private final ArrayList<ServiceRecord> foundServices = new ArrayList<>(0);
    private final ArrayList<ServiceRecord> latestServices = new ArrayList<>(0);
    private DnsServiceResolver browser;
    private String serviceType;
    private final TransportHolder.ServiceListener listener;

    public ServiceDiscovery(Context context, TransportHolder.ServiceListener listener)
    {
        this.listener = listener;
        // Builds the resolver for _hap._tcp without starting it, and sets serviceType, which start
        // compares against.
        startBrowser(context, "_hap._tcp");
    }

    @Override
    public final void start(String serviceType)
    {
        // Rebuilds the resolver only when the type changes, using DeviceManager's context because
        // the constructor's context is not kept.
        if (!this.serviceType.equals(serviceType))
        {
            startBrowser(DeviceManager.getInstance().getContext(), serviceType);
        }
        browser.start();
        if (listener != null)
        {
            listener.onStopped();
        }
    }

    @Override
    public final void stop()
    {
        // Exceptions from stop are printed and swallowed so the listener is still notified.
        try {
            browser.stop();
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        if (listener != null)
        {
            listener.onStarted();
        }
    }


    @Override
    public final boolean isRunning()
    {
        return true;
    }

    @Override
    public final void dispatch(ServiceRecord record)
    {

    }

    private void startBrowser(Context context, String serviceType)
    {
        this.serviceType = serviceType;
        final ResolverConfig serviceConfig = new ResolverConfig(serviceType, new DnsServiceResolver.Callback()
        {
            @Override
            public void onServicesResolved(Map<String, DnsQuery.ServiceData> services)
            {
                // Cleared first so each callback is a full snapshot; a service missing from this
                // map counts as gone in syncServices.
                latestServices.clear();
                for (DnsQuery.ServiceData sv : services.values())
                {
                    addDiscovered(new ServiceRecord(sv));
                }
                syncServices();
            }
        });
        serviceConfig.resolveTimeoutMillis = 2500;
        serviceConfig.debugLogging = true;
        browser = new DnsServiceResolver(context, serviceConfig);
    }

    private void syncServices()
    {
        int i;
        // Walks backward so that remove(i) only shifts entries already visited. Example: found {A,
        // B} and latest {B, C} removes A and reports it through onUpdate, then adds C and reports
        // it through onRemove.
        for (i = foundServices.size() - 1; i >= 0; i--)
        {
            if (!latestServices.contains(foundServices.get(i)))
            {
                ServiceRecord record = foundServices.remove(i);
                if (listener != null)
                {
                    listener.onUpdate(record);
                }
            }
        }


        for (int k = 0, l = latestServices.size(); k < l; k++)
        {
            if (!foundServices.contains(latestServices.get(k)))
            {
                foundServices.add(latestServices.get(k));
                notifyAdded(latestServices.get(k));
            }
        }
    }


    private void addDiscovered(ServiceRecord record)
    {
        // Drops duplicates within one result, judged by backend and name.
        if (!latestServices.contains(record))
        {
            latestServices.add(record);
        }
    }

    private void notifyAdded(ServiceRecord record)
    {
        if (listener != null)
        {
            listener.onRemove(record);
        }
    }
}
