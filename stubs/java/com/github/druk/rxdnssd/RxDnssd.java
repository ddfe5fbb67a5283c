// Stand-in for rxdnssd's RxDnssd (com.github.andriydruk:rxdnssd, not served): DNS-SD browsing as
// RxJava 1 observables.
package com.github.druk.rxdnssd;

import rx.Observable;

public interface RxDnssd
{
	/** Services of the type found (and lost) in the domain; each carries only its name and type. */
	Observable<BonjourService> browse(String regType, String domain);

	/** Adds the host's port to each found service. */
	Observable.Transformer<BonjourService, BonjourService> resolve();

	/** Adds the TXT records and the IPv4 address to each found service. */
	Observable.Transformer<BonjourService, BonjourService> queryRecords();
}
