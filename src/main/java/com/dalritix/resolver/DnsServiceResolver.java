package com.dalritix.resolver;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple, efficient DNS-SD service resolver that resolves service
 * information as it appears and disappears on the network on background
 * threads.
 */
public class DnsServiceResolver {
	private static final String TAG = DnsServiceResolver.class.getSimpleName();

	/** The context. */
	private final Context		context;

	/** The cache, maintaining a consistent set of observed services from the network. */
	private final ExpiringCache<String, Object> cache;

	/** The resolverThread, on which network requests happen. */
	private WorkerThread resolverThread;

	/** The callback interface used to notify clients of resolved services. */
	private final Callback				callback;

	/** The handler to the main thread for dispatching callback invocations. */
	private final Handler				mainHandler;

	/** The service type (i.e. "_http._tcp") which this resolver should query for. */
	private final String		serviceType;

	/** The Network retry counter. */
	private final RetryCounter		retryCounter;

	/** The resolved services. */
	private final HashMap<String, DnsQuery.ServiceData>	resolvedServices	= new HashMap<String, DnsQuery.ServiceData>();

	/** Indicates whether a callback notification is pending. */
	private boolean				resolvePending;

	/** Indicates whether the resolver is running. */
	private boolean				started;

	/** Indicates whether a discovery start or stop request is pending. */
	private boolean				discovering;

	/** Indicates whether the last discovery start failed while the resolver was running. */
	private boolean				discoveryFailed;

	/**
	 * Insertion-ordered, so labels resolve oldest first. Guarded by its own monitor; where both
	 * are held, the resolver lock is taken first.
	 */
	private final Map<String, NsdServiceInfo> pendingServices	= new LinkedHashMap<String, NsdServiceInfo>();

	private boolean	resolving	= false;

	private ResolverConfig			config;

	private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener()
	{
		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode)
		{
			if(config.debugLogging) Log.d(TAG, "onStartDiscoveryFailed() "
					+ "serviceType = [" + serviceType + "], " + "errorCode = [" + errorCode + "]");

			// No request is pending any more; a failed start leaves no discovery for stop() to end.
			synchronized(DnsServiceResolver.this)
			{
				discoveryFailed = started;
				discovering = false;
			}
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode)
		{
			if(config.debugLogging) Log.d(TAG, "onStopDiscoveryFailed() "
					+ "serviceType = [" + serviceType + "], " + "errorCode = [" + errorCode + "]");
		}

		@Override
		public void onDiscoveryStarted(String serviceType)
		{
			if(config.debugLogging) Log.d(TAG, "onDiscoveryStarted() " + "serviceType = [" + serviceType + "]");

			// discovering marks a start or stop request awaiting its callback. If stop() ran
			// meanwhile, discovery is stopped now; otherwise the request is done.
			synchronized(DnsServiceResolver.this)
			{
				if(!started)
				{
					stopDiscovery(this);
				}
				else
				{
					discovering = false;
				}
			}
		}

		@Override
		public void onDiscoveryStopped(String serviceType)
		{
			if(config.debugLogging) Log.d(TAG, "onDiscoveryStopped() " + "serviceType = [" + serviceType + "]");

			// If start() ran while the stop was pending, discovery is requested again with the
			// same listener.
			synchronized(DnsServiceResolver.this)
			{
				if(started)
				{
					// Restart discovery
					discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
				}
				else
				{
					discovering = false;
				}
			}
		}

		@Override
		public void onServiceFound(NsdServiceInfo serviceInfo)
		{
			if(config.debugLogging) Log.d(TAG, "onServiceFound() "
					+ "serviceInfo = [" + serviceInfo + "]");

			synchronized(DnsServiceResolver.this)
			{
				if(!started)
				{
					return;
				}

				// E.g. name "Printer" and type "_ipp._tcp." give "Printer._ipp._tcp.local"; no dot
				// is added before "local".
				final String label =
					serviceInfo.getServiceName() + "." + serviceInfo.getServiceType() + "local";
				// The value is only a presence marker. Reusing one object makes a re-found label
				// equal its cached value, which cancels its expiry without a new resolve. lock is
				// read at callback time, after field initialization.
				cache.put(label, lock);
			}
		}

		@Override
		public void onServiceLost(NsdServiceInfo serviceInfo)
		{
			if(config.debugLogging) Log.d(TAG, "onServiceLost() "
					+ "serviceInfo = [" + serviceInfo + "]");

			synchronized(DnsServiceResolver.this)
			{
				if(!started)
				{
					return;
				}

				final String label =
					serviceInfo.getServiceName() + "." + serviceInfo.getServiceType() + "local";
				// null starts the cache timeout instead of removing now, so a label briefly lost
				// and found again is not re-resolved; with a zero timeout it is reported removed
				// at once.
				cache.put(label, null);
			}
		}
	};
	private Object lock = new Object();

	private Runnable notifyRunnable = new Runnable()
	{
		public void run()
		{
			synchronized(DnsServiceResolver.this)
			{
				// If stop() ran after the post, nothing is delivered.
				if(started && resolvePending)
				{
					// Shallow copy: the client gets its own map, but the ServiceData objects are
					// shared.
					final Map<String, DnsQuery.ServiceData> servicesClone =
						(Map<String, DnsQuery.ServiceData>)resolvedServices.clone();
					callback.onServicesResolved(servicesClone);
				}

				// Cleared in every case so the next change posts again.
				resolvePending = false;
			}
		}
	};

	/**
	 * Creates a new DNS service resolver.
	 * @param ctxt A context.
	 * @param cfg The service resolver configuration.
	 */
	public DnsServiceResolver(Context ctxt, ResolverConfig cfg) {
		if(ctxt == null) throw new NullPointerException("context was null");
		if(cfg == null) throw new NullPointerException("config was null");
		if(cfg.serviceType == null) throw new NullPointerException("serviceType was null");
		if(cfg.listener == null) throw new NullPointerException("listener was null");

		config = cfg;
		retryCounter = new RetryCounter(config.maxRetries);
		context = ctxt;
		serviceType = config.serviceType;
		callback = config.listener;
		mainHandler = new Handler(Looper.getMainLooper());
		resolverThread = new WorkerThread();
		resolverThread.start();
		// getLooper() waits for the started thread's looper, so this must follow start().
		resolverThread.initHandler();

		// The listener runs synchronously inside cache.put, or later from the cache's expiry
		// runnable.
		cache =
			new ExpiringCache<String, Object>(cfg.cacheTimeoutMillis, new ExpiringCache.Listener<String, Object>()
			{
				@Override
				public void onValueChanged(String key, Object value)
				{
					if(value != null)
					{
						// Newly added label

						if(config.debugLogging) Log.d(TAG, "add: " + key);

						// add to pending (or replace if re-added)
						synchronized(pendingServices)
						{
							// A re-added label keeps its existing queue position; the stored info
							// is null.
							pendingServices.put(key, null);
						}

						resolvePendingServices();
					}
					else
					{
						// Removed label

						if(config.debugLogging) Log.d(TAG, "remove: " + key);

						// Remove from pending
						synchronized(DnsServiceResolver.this)
						{
							synchronized(pendingServices)
							{
								pendingServices.remove(key);
							}

							// Notify only when a resolved entry actually disappeared.
							if(started && resolvedServices.remove(key) != null) scheduleNotify();
						}
					}
				}
			});
	}

	/**
	 * Starts the DNS service resolver. Upon starting, resolution of labels currently present on the network
	 * will begin, and clients may receive callback notifications as services are resolved.
	 */
	public synchronized void start() {
		// A second start without stop throws.
		if(started) throw new IllegalStateException();

		// If a stop is still awaiting onDiscoveryStopped, discovery restarts from there instead.
		if(!discovering)
		{
			discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			discovering = true;
		}

		started = true;
	}

	/**
	 * Stops the DNS service resolver and clears any resolved services. It is safe to start the DNS
	 * service resolver again after it has stopped.
	 */
	public synchronized void stop() {
		if(!started) throw new IllegalStateException();

		// If a start is still awaiting onDiscoveryStarted, that callback stops discovery.
		// Otherwise discovering now marks this stop as in flight.
		if(!discovering && !discoveryFailed)
		{
			stopDiscovery(discoveryListener);
			discovering = true;
		}
		discoveryFailed = false;

		synchronized(pendingServices)
		{
			pendingServices.clear();
		}

		// cache.clear() calls no listener, so nothing is queued again during stop.
		cache.clear();
		resolvedServices.clear();
		resolvePending = false;
		started = false;
	}

	/**
	 * Schedules a notification to clients on the main thread.
	 */
	private void scheduleNotify() {
		// Callers hold the resolver lock. At most one notifyRunnable is queued; changes made
		// before it runs fold into one callback.
		if(!started) throw new IllegalStateException();

		if(!resolvePending)
		{
			resolvePending = true;
			mainHandler.post(notifyRunnable);
		}
	}

	private void resolvePendingServices()
	{
		// A running ResolveTask drains labels added meanwhile, so no second task is posted.
		synchronized(pendingServices)
		{
			if(!resolving && !pendingServices.isEmpty())
			{
				resolverThread.postTask(new ResolveTask());
			}
		}
	}

	/**
	 * A callback interface to receive notifications when services become resolved.
	 */
	public interface Callback
	{
		/**
		 * Called with the set of resolved services.
		 *
		 * @param services A map from service labels to resolved service data.
		 */
		public void onServicesResolved(Map<String, DnsQuery.ServiceData> services);
	}

	/**
	 * Overridable hooks around NsdManager and DnsQuery.
	 */
	protected void discoverServices(String serviceType, int protocol, NsdManager.DiscoveryListener listener)
	{
		((NsdManager)context.getSystemService(Context.NSD_SERVICE)).discoverServices(serviceType, protocol, listener);
	}

	protected void stopDiscovery(NsdManager.DiscoveryListener listener)
	{
		((NsdManager)context.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(listener);
	}

	protected DnsQuery.ServiceData resolve(String serviceLabel, int timeoutMillis)
			throws IOException
	{
		return DnsQuery.resolve(serviceLabel, timeoutMillis);
	}

	/**
	 * Runs on the worker thread and takes one label off pendingServices per pass.
	 */
	private class ResolveTask implements Runnable
	{

		public void run()
		{
			while(true)
			{
				String service;
				NsdServiceInfo info;
				synchronized(pendingServices)
				{
					if(pendingServices.isEmpty())
					{
						resolving = false;
						break;
					}
					resolving = true;
					Iterator<String> iterator = pendingServices.keySet().iterator();
					service = iterator.next();
					info = pendingServices.get(service);
					iterator.remove();
				}

				try
				{
					// The query runs without the resolver lock, so callbacks and stop() are not
					// blocked for up to resolveTimeoutMillis.
					final DnsQuery.ServiceData data = resolve(service, config.resolveTimeoutMillis);
					synchronized(DnsServiceResolver.this)
					{
						// Results arriving after stop() are dropped.
						if(started)
						{
							resolvedServices.put(service, data);
							scheduleNotify();
						}
					}
				}
				catch(IOException e)
				{
					// Encountered a network exception, retry later
					if(retryCounter.canRetry(service))
					{
						// The failure is recorded and the label re-queued below; once canRetry is
						// false the label is dropped until the cache reports it again.
						retryCounter.recordRetry(service, info);
					}
					else
					{
						if(config.debugLogging)
						{
							e.printStackTrace();
						}
						continue;
					}

					if(config.debugLogging)
					{
						int retries = retryCounter.getRetryCount(service);
						// E.g. maxRetries 3 after one retry logs "Retried 1 times. Will retry 2
						// more times".
						Log.w("TinyResolver", service + " resolution timed out. Retried " +
							retries + " times. Will retry " +
							(config.maxRetries - retries) + " more times...");
					}

					// Re-queued at the tail with no delay: other labels go first, and a lone label
					// is retried at once.
					synchronized(pendingServices)
					{
						pendingServices.put(service, info);
					}
				}
			}
			resolving = false;
		}
	}

	/**
	 * One looper thread, so ResolveTasks never run in parallel.
	 */
	private class WorkerThread extends HandlerThread
	{

		private Handler	handler, mainHandler;

		public WorkerThread()
		{
			super("TinyDnsResolverThread");

			this.mainHandler = new Handler(Looper.getMainLooper());
		}

		public void postTask(Runnable t)
		{
			handler.post(t);
		}

		public void initHandler()
		{
			handler = new Handler(getLooper());
		}
	}

}
