/*
 * Mirrors device connection states as a bitmask enum in which each constant owns one bit, 1 <<
 * ordinal. A set of states therefore fits in one int, and a change is detected by comparing the
 * old and new ints. Each constant wraps a BleDeviceState, and states with no counterpart use
 * BleDeviceState.NULL. getTransitions returns a fixed list of other states for ten of the
 * constants and an empty array for the rest.
 */
package com.cyritro.transport;

import com.cyritro.sweetblue.BleDeviceState;

import java.util.HashMap;

public enum ConnectionState implements com.cyritro.units.Bitmask
{

	/**
	 * Order matters: every flag comes from the ordinal, so inserting or reordering constants
	 * changes all stored flag values. NULL is bit 0 (value 1), and MONITORING_LOG, the seventeenth
	 * constant, is bit 16 (65536).
	 */
	NULL(BleDeviceState.NULL),
	UNDISCOVERED(BleDeviceState.UNDISCOVERED),
	DISCOVERED(BleDeviceState.DISCOVERED),
	DISCONNECTED(BleDeviceState.DISCONNECTED),
	CONNECTING_OVERALL(BleDeviceState.CONNECTING_OVERALL),
	CONNECTING(BleDeviceState.CONNECTING),
	RECONNECTING(BleDeviceState.RECONNECTING_SHORT_TERM),
	CONNECTED(BleDeviceState.INITIALIZED),
	DISCOVERING_SERVICES(BleDeviceState.NULL),
	SERVICES_DISCOVERED(BleDeviceState.SERVICES_DISCOVERED),
	AWAITING_PROXIMITY(BleDeviceState.NULL),
	PAIRING(BleDeviceState.NULL),
	PAIRED(BleDeviceState.NULL),
	INITIALIZED(BleDeviceState.NULL),
	PERFORMING_OTA(BleDeviceState.NULL),
	SCANNING_WIFI(BleDeviceState.NULL),
	MONITORING_LOG(BleDeviceState.NULL);

	/**
	 * Runs after all constants exist, and cachedValues() fills the cache here. The next static
	 * initializer then sets cachedValues back to null, so the first later call rebuilds it.
	 */
	public static final int ALL_STATES = ByteUtils.combineFlags(cachedValues());

	private static ConnectionState[] cachedValues = null;

	private final BleDeviceState bleState;

	/**
	 * An enum constructor cannot touch the enum's own non-constant static fields, so the map lives
	 * in the StateLookup holder class. Several constants share BleDeviceState.NULL, and each put
	 * overwrites the previous one, so that key ends up mapped to MONITORING_LOG.
	 */
	ConnectionState(BleDeviceState sbState)
	{
		bleState = sbState;
		StateLookup.map.put(bleState, this);
	}

	@Override
	public boolean isActive()
	{
		return this == NULL;
	}

	@Override
	public boolean contains(int flags)
	{
		// True when this state's bit is set in flags. For example, CONNECTED (ordinal 7, value
		// 128) is contained in 129 but not in 64.
		return (size() & flags) != 0;
	}

	@Override
	public int size()
	{
		return 1 << ordinal();
	}

	@Override
	public boolean hasRising(int from, int to)
	{
		// Rising means the bit is absent in from and present in to. For DISCONNECTED (value 8),
		// hasRising(0, 8) is true and hasRising(8, 8) is false; hasFalling is the reverse.
		return !contains(from) && contains(to);
	}

	@Override
	public boolean hasFalling(int from, int to)
	{
		return contains(from) && !contains(to);
	}

	public int combineWith(com.cyritro.units.Selectable other)
	{
		return size() | other.size();
	}

	public int withBit(int value)
	{
		return size() | value;
	}

	ConnectionState[] getTransitions()
	{
		// Builds a new array on every call, so a caller may change the result without affecting
		// later calls.
		switch (this)
		{
			case UNDISCOVERED:
				return new ConnectionState[]{DISCOVERED};
			case DISCOVERED:
				return new ConnectionState[]{UNDISCOVERED};
			case DISCONNECTED:
				return new ConnectionState[]{CONNECTED, CONNECTING, CONNECTING_OVERALL, INITIALIZED, AWAITING_PROXIMITY, PAIRING, PAIRED, DISCOVERING_SERVICES, SCANNING_WIFI, MONITORING_LOG};
			case RECONNECTING:
				return new ConnectionState[]{INITIALIZED, AWAITING_PROXIMITY, PAIRING, PAIRED, DISCOVERING_SERVICES, SCANNING_WIFI, MONITORING_LOG};
			case CONNECTED:
				return new ConnectionState[]{DISCONNECTED, CONNECTING};
			case CONNECTING:
				return new ConnectionState[]{DISCONNECTED};
			case SERVICES_DISCOVERED:
				return new ConnectionState[]{DISCOVERING_SERVICES};
			case PAIRING:
				return new ConnectionState[]{AWAITING_PROXIMITY};
			case PAIRED:
				return new ConnectionState[]{PAIRING};
			case INITIALIZED:
				return new ConnectionState[]{CONNECTING_OVERALL};
			default:
				return new ConnectionState[0];
		}
	}

	static ConnectionState[] cachedValues()
	{
		cachedValues = cachedValues != null ? cachedValues : values();
		return cachedValues;
	}

	private static class StateLookup
	{
		private static final HashMap<BleDeviceState, ConnectionState> map = new HashMap<>();
	}
}
