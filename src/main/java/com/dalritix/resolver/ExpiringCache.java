package com.dalritix.resolver;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A key-value cache that expires its values after a timeout period. The timeout period resets whenever
 * the value for the key changes (this includes when the key is first associated with a value).
 */
class ExpiringCache<Key, Value> {
	/**
	 * Get notified about changes to values. NOTE: Remember that this changes states and triggers
	 * events based upon expiring values, so any recursion may lead to infinite recursion. Also note
	 * that the value might change between the time of the event and the time of retrieving the value
	 * from the cache.
	 * @param <Key> Type of cache keys
	 * @param <Value> Type of cache values
	 */
	interface Listener<Key, Value>
	{
		/**
		 * invoked when a value changes; null values means expired
		 */
		void onValueChanged(Key key, Value value);
	}

	/** The listener. */
	private final Listener<Key, Value> listener;

	/** The current values. */
	private final Map<Key, Value>		values	= new HashMap<Key, Value>();

	/** The expiry times. */
	private final Map<Key, Long>		expiries	= new HashMap<Key, Long>();

	/** The handler to the thread on which we schedule expiry events. */
	private Handler									handler;

	/** The timeout in milliseconds for values in the cache. After this period, values expire. */
	private final int								timeoutMillis;

	/** The time at which the next expiry is scheduled to occur. */
	private long										expiryTime;

	/** A runnable that is scheduled to perform an expiry operation. */
	private final Runnable	expireRunnable	= new Runnable()
	{
		public void run()
		{
			// Find all values scheduled to expire now
			final long now = SystemClock.uptimeMillis();
			long nextExpiry = Long.MAX_VALUE;
			for(final Iterator<Map.Entry<Key, Long>> iter = expiries.entrySet().iterator(); iter.hasNext();)
			{
				final Map.Entry<Key, Long> entry = iter.next();

				// This value needs to be expired now
				long expiry = entry.getValue();
				if(expiry <= now)
				{
					Key key = entry.getKey();
					// Stores null rather than removing, so values keeps the key; a later non-null
					// put counts as new and is reported.
					putRaw(key, null); // Notify listeners of the new state (null means value expired)
					iter.remove();
				}
				else
				{
					nextExpiry = Math.min(nextExpiry, expiry);
				}
			}

			// Schedule the next expiration, if any
			expiryTime = 0;
			// expiryTime 0 means no runnable is posted.
			if(nextExpiry < Long.MAX_VALUE)
			{
				// postAtTime uses the uptimeMillis clock, the same base as the stored expiry
				// times.
				handler.postAtTime(expireRunnable, nextExpiry);
				expiryTime = nextExpiry;
			}
		}
	};

	/**
	 * Instantiates a new expiring cache.
	 * @param timeoutMillis the timeout millis
	 * @param listener the listener
	 */
	ExpiringCache(int timeoutMillis, Listener<Key, Value> listener) {
		// 0 disables caching: put passes every value straight to the listener.
		if(timeoutMillis < 0)
			throw new IllegalArgumentException();
		if(listener == null) throw new NullPointerException();

		this.timeoutMillis = timeoutMillis;
		this.listener = listener;
	}

	/**
	 * Associates the key with the value for the cache timeout period.
	 * NOTE: Keys don't need to be stopped. The timeout period is effectively the stop for a key.
	 * @param key The key
	 * @param value The value
	 */
	void put(Key key, Value value)
	{
		if(timeoutMillis == 0)
		{
			listener.onValueChanged(key, value); // No caching
		}
		else
		{
			// new Handler() binds to the looper of the thread making the first put; it throws if
			// that thread has none, and all expiries run there.
			if(handler == null) handler = new Handler();

			Value currentValue = values.get(key);
			// A null for an absent key is ignored; a first non-null value is stored and reported.
			if(currentValue == null)
			{
				if(value != null) replace(key, value);
			}
			else
			{
				// null never removes directly; it starts the timeout. An equal value cancels that
				// timeout silently; a different value is reported.
				if(value == null)
					scheduleExpiry(key);
				else if(currentValue.equals(value))
					cancelExpiry(key); // Still good!
				else
					replace(key, value);
			}
		}
	}

	/**
	 * Puts a value without new expiration.
	 * Should only be called by the replace function and the expiry runnable.
	 */
	private void putRaw(Key key, Value value)
	{
		values.put(key, value);
		listener.onValueChanged(key, value);
	}

	/**
	 * Cancel a key's expiry if it still has one.
	 */
	private void cancelExpiry(Key key)
	{
		// Refresh expiration
		final Long expiry = expiries.remove(key);
		// Rescheduling is needed only if the removed time is the one currently posted.
		if(expiry != null && expiry == expiryTime)
		{
			long nextExpiry = Long.MAX_VALUE;
			for(long currentExpiry : expiries.values())
			{
				nextExpiry = Math.min(nextExpiry, currentExpiry); // Find the earliest expiry
			}

			// If another key has the same time, the posted runnable still serves it.
			if(expiry != nextExpiry)
			{
				// We were the earliest expiry; reschedule the next one (if there is one)
				handler.removeCallbacks(expireRunnable);
				expiryTime = nextExpiry < Long.MAX_VALUE ? nextExpiry : 0;
				if(nextExpiry < Long.MAX_VALUE) handler.postAtTime(expireRunnable, nextExpiry);
			}
		}
	}

	/**
	 * Schedule the key to expire later.
	 */
	private void scheduleExpiry(Key key)
	{
		// E.g. timeout 5000 at uptime 10000 expires at 15000; a repeated null put restarts the
		// count.
		final long expiry = SystemClock.uptimeMillis() + timeoutMillis;

		// Only an earlier time replaces the posted runnable; later ones are found by the
		// runnable's rescan.
		if(expiryTime == 0)
		{
			// Schedule this as the next expiry
			expiryTime = expiry;
			handler.postAtTime(expireRunnable, expiry);
		}
		else if(expiry < expiryTime)
		{
			// Will be the next expiry
			handler.removeCallbacks(expireRunnable);
			expiryTime = expiry;
			handler.postAtTime(expireRunnable, expiry);
		}

		expiries.put(key, expiry);
	}

	/**
	 * Put a new value in the cache, setting it to expire later.
	 */
	private void replace(Key key, Value value)
	{
		// Cancels any pending expiry first so an earlier null put cannot expire the new value.
		cancelExpiry(key);
		putRaw(key, value);
	}

	void clear()
	{
		// No listener call is made for the dropped keys.
		values.clear();
		expiries.clear();
		if(handler != null) handler.removeCallbacks(expireRunnable);
		expiryTime = 0;
	}
}
