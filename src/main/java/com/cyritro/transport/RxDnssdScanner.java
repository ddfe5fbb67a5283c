/*
 * Browses for DNS-SD services with the embedded RxDnssd implementation, chaining browse in the
 * "local." domain, resolve and record queries into one subscription. Each emitted BonjourService
 * goes to the callback: onUpdate when it is marked lost, onRemove otherwise. start stops any
 * earlier subscription first, so at most one browse is live. dispatch does nothing.
 */
package com.cyritro.transport;

import android.content.Context;
import android.util.Log;

import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdEmbedded;

import rx.Subscription;
import rx.functions.Action1;

public final class RxDnssdScanner implements TransportHolder.ServiceTransport
{
    private final TransportHolder.ServiceListener callback;
    private RxDnssd dnssd;
    private Subscription subscription;


    RxDnssdScanner(Context c, TransportHolder.ServiceListener callback)
    {
        this.callback = callback;
        c.getSystemService(Context.NSD_SERVICE);
        dnssd = new RxDnssdEmbedded();
    }

    @Override
    public void start(String serviceType)
    {
        Context context = DeviceManager.getInstance().getContext();
        context.getSystemService(Context.NSD_SERVICE);
        // Unsubscribes the previous browse before the field is replaced, so repeated starts do not
        // leave earlier streams running.
        stop();
        subscription = dnssd.browse(serviceType, "local.")
                .compose(dnssd.resolve())
                .compose(dnssd.queryRecords())
                .subscribe(new Action1<BonjourService>()
        {
            @Override
            public void call(BonjourService bonjourService)
            {
                if (bonjourService.isLost())
                {
                    if (callback != null)
                    {
                        callback.onUpdate(new ServiceRecord(bonjourService));
                    }
                }
                else
                {
                    if (callback != null)
                    {
                        callback.onRemove(new ServiceRecord(bonjourService));
                    }
                }
            }
        }, new Action1<Throwable>()
        {
            @Override
            public void call(Throwable throwable)
            {
                // An error ends the Rx stream after logging, and discovery resumes only on a new
                // start.
                Log.e("RxDnssdScanner", "Discovery failed", throwable);
            }
        });
    }

    @Override
    public void stop()
    {
        // The field is null before the first start, so a stop before start does nothing.
        if (subscription != null && !subscription.isUnsubscribed())
        {
            subscription.unsubscribe();
        }
    }

    @Override
    public void dispatch(ServiceRecord record)
    {
        // This method is currently un-needed for this transport
    }

    @Override
    public boolean isRunning()
    {
        // Always true, even after stop.
        return true;
    }
}
