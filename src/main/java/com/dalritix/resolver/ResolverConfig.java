package com.dalritix.resolver;

/**
 * Settings of one DnsServiceResolver: what it looks for, whom it tells, and its timings.
 */
public class ResolverConfig {
	/** The service type (i.e. "_http._tcp") to discover. */
	public final String serviceType;

	/** Receives the resolved services. */
	public final DnsServiceResolver.Callback listener;

	/** How often one label's resolve is retried after a network failure. */
	public int maxRetries = 3;

	/** How long a lost label is kept before it is reported removed. */
	public int cacheTimeoutMillis = 5000;

	/** How long one DNS query waits for its answers. */
	public int resolveTimeoutMillis = 1000;

	public boolean debugLogging;

	public ResolverConfig(String serviceType, DnsServiceResolver.Callback listener) {
		this.serviceType = serviceType;
		this.listener = listener;
	}
}
