/*
 * Handler contract for proximity changes. Each ProximityEvent is a Bitmask transition over
 * ConnectionState that holds the previous and current bit sets and a mask, plus the
 * DeviceConnection it concerns.
 */
package com.cyritro.transport;

import com.cyritro.units.Bitmask;
import com.cyritro.units.Format;
import com.cyritro.units.PayloadHandler;
import com.cyritro.sweetblue.annotations.Immutable;

/**
 * Event bits are ConnectionState flags (1 << ordinal).
 */
public interface ProximityEvents extends PayloadHandler<ProximityEvents.ProximityEvent>
{

	@Immutable
	class ProximityEvent extends Bitmask.Transition<ConnectionState>
	{

		private final DeviceConnection device;

		public DeviceConnection getDevice()
		{
			return this.device;
		}

		/**
		 * Package-private, so only transport code creates events; the three ints go straight to
		 * the Bitmask.Transition constructor.
		 */
		ProximityEvent(DeviceConnection device, int previous, int current, int mask)
		{
			super(previous, current, mask);
			this.device = device;
		}

		/**
		 * Whether the device is in the state now, after the change.
		 */
		public boolean isInState(ConnectionState state)
		{
			return state.contains(getCurrent());
		}

		/**
		 * Gives the same result as isInState; both answer from the current bits.
		 */
		public boolean hasState(ConnectionState state)
		{
			return isInState(state);
		}

		/**
		 * Whether this change put the device in the state.
		 */
		public boolean enteredState(ConnectionState state)
		{
			return rises(state);
		}

		@Override
		public String toString()
		{
			// Decodes the added, removed and current bits into ConnectionState names through
			// cachedValues, so log lines show state names rather than raw numbers.
			return Format.dump(getClass(), "device", getDevice(), "entered", Format.formatMatching(getAdded(), ConnectionState.cachedValues()), "exited", Format.formatMatching(getRemoved(), ConnectionState.cachedValues()), "current", Format.formatMatching(getCurrent(), ConnectionState.cachedValues()));
		}
	}
}
