// Stand-in for rxdnssd's RxDnssdEmbedded (com.github.andriydruk:rxdnssd, not served), done over
// JmDNS. JmDNS binds to the address of the system property "mdns.bind.address" (as the app's JmDnsScanner does), loopback unless
// set, so no multicast leaves the machine ("wifi": JmDNS picks the interface).
package com.github.druk.rxdnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public final class RxDnssdEmbedded implements RxDnssd
{
	private JmDNS jmdns;

	public RxDnssdEmbedded()
	{
	}

	private synchronized JmDNS jmdns() throws IOException
	{
		if (jmdns == null)
		{
			String bind = System.getProperty("mdns.bind.address", "127.0.0.1");
			jmdns = bind.equals("wifi") ? JmDNS.create() : JmDNS.create(InetAddress.getByName(bind));
		}
		return jmdns;
	}

	@Override
	public Observable<BonjourService> browse(final String regType, final String domain)
	{
		return Observable.<BonjourService>unsafeCreate(subscriber -> {
			final String type = regType + "." + domain;
			final ServiceListener listener = new ServiceListener()
			{
				@Override public void serviceAdded(ServiceEvent event)
				{
					subscriber.onNext(new BonjourService(event.getName(), type, false, 0, null, null));
				}

				@Override public void serviceRemoved(ServiceEvent event)
				{
					subscriber.onNext(new BonjourService(event.getName(), type, true, 0, null, null));
				}

				@Override public void serviceResolved(ServiceEvent event)
				{
				}
			};
			try
			{
				final JmDNS j = jmdns();
				j.addServiceListener(type, listener);
				subscriber.add(Subscriptions.create(() -> j.removeServiceListener(type, listener)));
			}
			catch (IOException e)
			{
				subscriber.onError(e);
			}
		}).subscribeOn(Schedulers.io());
	}

	@Override
	public Observable.Transformer<BonjourService, BonjourService> resolve()
	{
		return services -> services.map(s -> {
			ServiceInfo info = s.lost ? null : info(s);
			return info == null ? s : new BonjourService(s.serviceName, s.type, false, info.getPort(), null, null);
		});
	}

	@Override
	public Observable.Transformer<BonjourService, BonjourService> queryRecords()
	{
		return services -> services.map(s -> {
			ServiceInfo info = s.lost ? null : info(s);
			if (info == null) return s;
			Inet4Address[] addresses = info.getInet4Addresses();
			Map<String, String> txt = new HashMap<>();
			for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); )
			{
				String name = names.nextElement();
				txt.put(name, info.getPropertyString(name));
			}
			return new BonjourService(s.serviceName, s.type, false, s.port, addresses.length > 0 ? addresses[0] : null, txt);
		});
	}

	/** Blocks until JmDNS has resolved the service, or gives null. */
	private ServiceInfo info(BonjourService s)
	{
		try
		{
			return jmdns().getServiceInfo(s.type, s.serviceName);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
