package com.dalritix.resolver;

import android.net.nsd.NsdServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the failed resolves of each service label against a limit.
 */
class RetryCounter {
	private final int maxRetries;
	private final Map<String, Integer> retries = new HashMap<String, Integer>();

	RetryCounter(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	synchronized boolean canRetry(String label) {
		return getRetryCount(label) < maxRetries;
	}

	synchronized void recordRetry(String label, NsdServiceInfo info) {
		retries.put(label, getRetryCount(label) + 1);
	}

	synchronized int getRetryCount(String label) {
		Integer count = retries.get(label);
		return count == null ? 0 : count;
	}
}
