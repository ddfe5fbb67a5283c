// Stand-in for the BLE library's (SweetBlue's) BleDevice: one peripheral the manager found. Its
// connection and GATT operations reach the BlePeripheral behind it, all on the manager's thread.
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.Event;
import com.cyritro.sweetblue.utils.Percent;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleDevice extends BleNode
{
	public static final BleDevice NULL = new BleDevice(null, null);

	public interface StateListener
	{
		final class StateEvent implements Event
		{
			private final BleDevice device;
			private final Set<BleDeviceState> before, after;

			StateEvent(BleDevice device, Set<BleDeviceState> before, Set<BleDeviceState> after)
			{
				this.device = device;
				this.before = before;
				this.after = after;
			}

			public BleDevice device()
			{
				return device;
			}

			public boolean didEnter(BleDeviceState state)
			{
				return !before.contains(state) && after.contains(state);
			}

			public boolean didExit(BleDeviceState state)
			{
				return before.contains(state) && !after.contains(state);
			}
		}

		void onEvent(StateEvent event);
	}

	public interface ReadWriteListener
	{
		enum Status
		{
			SUCCESS,
			NOT_CONNECTED,
			REMOTE_GATT_FAILURE,
			TIMED_OUT
		}

		final class ReadWriteEvent implements Event
		{
			private final boolean notification;
			private final byte[] data;
			private final Status status;
			private final int mtu;

			ReadWriteEvent(boolean notification, byte[] data, Status status, int mtu)
			{
				this.notification = notification;
				this.data = data == null ? new byte[0] : data;
				this.status = status;
				this.mtu = mtu;
			}

			public boolean isNotification() { return notification; }

			public byte[] data() { return data; }

			public boolean wasSuccess() { return status == Status.SUCCESS; }

			public Status status() { return status; }

			public int mtu() { return mtu; }
		}

		/** The event is a ReadWriteEvent. */
		void onEvent(Event event);
	}

	/** Takes notifications instead of the ReadWriteListener while set. */
	public interface NotificationListener
	{
		void onEvent(Event event);
	}

	public interface ConnectionFailListener extends BleNode.ConnectionFailListener
	{
		enum Status
		{
			NULL,
			NULL_DEVICE,
			ALREADY_CONNECTING_OR_CONNECTED,
			DISCOVERING_SERVICES_FAILED,
			AUTHENTICATION_FAILED,
			ROGUE_DISCONNECT,
			EXPLICIT_DISCONNECT,
			NATIVE_CONNECTION_FAILED
		}

		final class ConnectionFailEvent implements Event
		{
			private final Status status;
			private final int failureCountSoFar;

			ConnectionFailEvent(Status status, int failureCountSoFar)
			{
				this.status = status;
				this.failureCountSoFar = failureCountSoFar;
			}

			public Status status() { return status; }

			public int failureCountSoFar() { return failureCountSoFar; }
		}

		Please onEvent(ConnectionFailEvent event);
	}

	/** Retries a connection the peripheral refused, up to retryCount times. */
	public static class DefaultConnectionFailListener implements ConnectionFailListener
	{
		private final int retryCount;

		/** This stand-in has no auto-connect mode, so the second count is not used. */
		public DefaultConnectionFailListener(int retryCount, int failCountBeforeUsingAutoConnect)
		{
			this.retryCount = retryCount;
		}

		@Override
		public Please onEvent(ConnectionFailEvent event)
		{
			boolean retry = event.status() == Status.NATIVE_CONNECTION_FAILED && event.failureCountSoFar() < retryCount;
			return retry ? Please.retry() : Please.doNotRetry();
		}
	}

	private final BleManager manager;
	private final BlePeripheral peripheral;
	private final EnumSet<BleDeviceState> states = EnumSet.of(BleDeviceState.DISCOVERED, BleDeviceState.DISCONNECTED);
	private final Set<UUID> notifying = new HashSet<>();
	private BleDeviceConfig config;
	private StateListener stateListener;
	private ReadWriteListener readWriteListener;
	private NotificationListener notificationListener;
	private ConnectionFailListener connectionFailListener;
	private Link link;
	private int connectFailures;

	BleDevice(BleManager manager, BlePeripheral peripheral)
	{
		this.manager = manager;
		this.peripheral = peripheral;
	}

	void undiscovered()
	{
		change(EnumSet.of(BleDeviceState.DISCOVERED), EnumSet.of(BleDeviceState.UNDISCOVERED));
	}

	void rediscovered()
	{
		change(EnumSet.of(BleDeviceState.UNDISCOVERED), EnumSet.of(BleDeviceState.DISCOVERED));
	}

	public boolean isNull()
	{
		return peripheral == null;
	}

	public String getName_native()
	{
		return isNull() ? "" : peripheral.getName();
	}

	public String getMacAddress()
	{
		return isNull() ? "" : peripheral.getMacAddress();
	}

	/** The service data of the device's advertisement. */
	public Map<UUID, byte[]> getServiceData()
	{
		return isNull() ? Collections.<UUID, byte[]>emptyMap() : peripheral.getServiceData();
	}

	public boolean is(BleDeviceState state)
	{
		synchronized (states)
		{
			return isNull() ? state == BleDeviceState.NULL : states.contains(state);
		}
	}

	/** Until setConfig, the manager's config. */
	public BleDeviceConfig getConfig()
	{
		return config != null ? config : manager.config;
	}

	public void setConfig(BleDeviceConfig config)
	{
		this.config = config;
	}

	public void setListener_State(StateListener listener) { this.stateListener = listener; }

	public void setListener_ReadWrite(ReadWriteListener listener) { this.readWriteListener = listener; }

	public void setListener_Notification(NotificationListener listener) { this.notificationListener = listener; }

	public void setListener_ConnectionFail(ConnectionFailListener listener) { this.connectionFailListener = listener; }

	public int getRssi()
	{
		return isNull() ? -127 : peripheral.getRssi();
	}

	/** -100 dBm and weaker is 0 %, -40 dBm and stronger is 100 %, linear between. */
	public Percent getRssiPercent()
	{
		double p = (getRssi() + 100) * 100.0 / 60.0;
		return new Percent(Math.max(0.0, Math.min(100.0, p)));
	}

	public void connect(final BleTransaction.Init initTransaction)
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				if (link != null || is(BleDeviceState.CONNECTING_OVERALL))
				{
					connectionFailed(ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED, initTransaction);
					return;
				}
				change(EnumSet.of(BleDeviceState.DISCONNECTED), EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING));
				Link l = new Link();
				if (!peripheral.onConnect(l))
				{
					change(EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING), EnumSet.of(BleDeviceState.DISCONNECTED));
					connectionFailed(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED, initTransaction);
					return;
				}
				link = l;
				connectFailures = 0;
				change(EnumSet.of(BleDeviceState.CONNECTING), EnumSet.of(BleDeviceState.SERVICES_DISCOVERED));
				if (initTransaction != null)
				{
					initTransaction.begin(BleDevice.this);
				}
				else
				{
					onTransactionEnd(BleTransaction.EndReason.SUCCEEDED);
				}
			}
		});
	}

	private void connectionFailed(ConnectionFailListener.Status status, BleTransaction.Init initTransaction)
	{
		int count = status == ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED ? ++connectFailures : connectFailures;
		ConnectionFailListener.Please please = connectionFailListener == null ? ConnectionFailListener.Please.doNotRetry()
			: connectionFailListener.onEvent(new ConnectionFailListener.ConnectionFailEvent(status, count));
		if (please.isRetry())
		{
			connect(initTransaction);
		}
		else if (status == ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED)
		{
			connectFailures = 0;
		}
	}

	void onTransactionEnd(BleTransaction.EndReason reason)
	{
		if (reason == BleTransaction.EndReason.SUCCEEDED)
		{
			change(EnumSet.of(BleDeviceState.CONNECTING_OVERALL), EnumSet.of(BleDeviceState.INITIALIZED));
		}
		else
		{
			drop(link);
		}
	}

	public void disconnect()
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				drop(link);
			}
		});
	}

	/** Operations already asked for run first, since all of them queue on the manager's thread. */
	public void disconnectWhenReady()
	{
		disconnect();
	}

	/** Ends the given link if it is the current one; DISCONNECTED is entered even while connecting. */
	private void drop(Link l)
	{
		if (l != null && l != link) return;
		link = null;
		notifying.clear();
		if (l != null) peripheral.onDisconnect();
		change(EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING, BleDeviceState.SERVICES_DISCOVERED, BleDeviceState.INITIALIZED),
			EnumSet.of(BleDeviceState.DISCONNECTED));
	}

	public void read(UUID characteristic, ReadWriteListener listener)
	{
		read(null, characteristic, listener);
	}

	public void read(final UUID service, final UUID characteristic, final ReadWriteListener listener)
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				if (link == null)
				{
					deliver(listener, new ReadWriteListener.ReadWriteEvent(false, null, ReadWriteListener.Status.NOT_CONNECTED, 0));
					return;
				}
				byte[] value = peripheral.onRead(service, characteristic);
				deliver(listener, new ReadWriteListener.ReadWriteEvent(false, value,
					value != null ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE, 0));
			}
		});
	}

	public void write(UUID characteristic, byte[] data, ReadWriteListener listener)
	{
		write(null, characteristic, data, listener);
	}

	public void write(final UUID service, final UUID characteristic, final byte[] data, final ReadWriteListener listener)
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				ReadWriteListener.Status status = link == null ? ReadWriteListener.Status.NOT_CONNECTED
					: peripheral.onWrite(service, characteristic, data.clone()) ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE;
				deliver(listener, new ReadWriteListener.ReadWriteEvent(false, data, status, 0));
			}
		});
	}

	public void enableNotify(UUID service, final UUID characteristic, final ReadWriteListener listener)
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				if (link != null) notifying.add(characteristic);
				deliver(listener, new ReadWriteListener.ReadWriteEvent(false, null,
					link != null ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.NOT_CONNECTED, 0));
			}
		});
	}

	/** The peripheral takes any MTU asked for. */
	public void setMtu(final int mtu, final ReadWriteListener listener)
	{
		manager.post(new Runnable()
		{
			@Override public void run()
			{
				deliver(listener, new ReadWriteListener.ReadWriteEvent(false, null,
					link != null ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.NOT_CONNECTED, link != null ? mtu : 0));
			}
		});
	}

	private void deliver(ReadWriteListener listener, ReadWriteListener.ReadWriteEvent event)
	{
		ReadWriteListener l = listener != null ? listener : readWriteListener;
		if (l != null) l.onEvent(event);
	}

	private void change(Set<BleDeviceState> exit, Set<BleDeviceState> enter)
	{
		Set<BleDeviceState> before, after;
		synchronized (states)
		{
			before = EnumSet.copyOf(states);
			states.removeAll(exit);
			states.addAll(enter);
			after = EnumSet.copyOf(states);
		}
		if (!before.equals(after) && stateListener != null)
		{
			stateListener.onEvent(new StateListener.StateEvent(this, before, after));
		}
	}

	/** The phone's side of one connection, given to the peripheral. */
	private final class Link implements BlePeripheral.Central
	{
		@Override public void notify(UUID service, final UUID characteristic, final byte[] value)
		{
			final byte[] copy = value.clone();
			manager.post(new Runnable()
			{
				@Override public void run()
				{
					if (link != Link.this || !notifying.contains(characteristic)) return;
					ReadWriteListener.ReadWriteEvent e = new ReadWriteListener.ReadWriteEvent(true, copy, ReadWriteListener.Status.SUCCESS, 0);
					if (notificationListener != null) notificationListener.onEvent(e);
					else if (readWriteListener != null) readWriteListener.onEvent(e);
				}
			});
		}

		@Override public void disconnect()
		{
			manager.post(new Runnable()
			{
				@Override public void run()
				{
					drop(Link.this);
				}
			});
		}
	}
}
