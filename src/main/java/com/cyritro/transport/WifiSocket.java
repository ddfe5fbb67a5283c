/*
 * TCP link to a Wi-Fi device, driven by SocketTicker. connect posts a shared ConnectTask that
 * opens a channel and waits for it to become writable; after that, onTick polls the selector and
 * hands each received chunk to reconnectListener if it is set, else to listener. Read errors go
 * through handleError, which schedules up to three reconnects before giving up. teardown closes
 * the channel and selector, marks the socket DISCONNECTED and tells the given callback, while
 * connect failures and timeouts reach failListener through the DeviceConnection found by address.
 */
package com.cyritro.transport;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class WifiSocket implements SocketTicker.UpdateListener
{

	private static final String TAG = "P_WifiSocket";

	private final WifiDevice config;
	private volatile SocketChannel channel = null;
	private InetAddress address;
	private SocketCallback listener;
	/**
	 * When non-null, received data goes here instead of to listener; HandshakeCallback clears it
	 * after its reply.
	 */
	SocketCallback reconnectListener;
	private ConnectAttemptHandler failListener;
	private SocketState state = SocketState.DISCONNECTED;
	/**
	 * Set by disconnect so that a later read error tears down instead of reconnecting;
	 * startConnect clears it.
	 */
	private boolean stopRequested = false;
	private final ConnectTask connectTask = new ConnectTask();
	private Selector selector;
	private Thread ioThread;
	/**
	 * Counts reconnect attempts since the last successful connect; ConnectTask resets it to 0 on
	 * success.
	 */
	private int retryCount;
	private long lastActivity, connectStart;
	private ByteBuffer writeBuffer, readBuffer;
	private Set<SelectionKey> selectedKeys;
	private Iterator<SelectionKey> keyIterator;
	private SelectionKey currentKey;
	/**
	 * True while a reconnect's ConnectTask is pending. The task's exception path clears it, and
	 * onTick reads that as a failed reconnect.
	 */
	private final AtomicBoolean reconnecting;
	DeviceManager manager;


	public WifiSocket(WifiDevice config)
	{
		this.config = config;
		retryCount = 0;
		reconnecting = new AtomicBoolean(false);
		// Registers with the ticker so that onTick runs for this socket.
		SocketTicker.getInstance().addListener(this);
	}

	public final void setListener(SocketCallback callback)
	{
		listener = callback;
	}

	public final void setFailListener(ConnectAttemptHandler listener)
	{
		this.failListener = listener;
	}

	public final boolean connect(InetAddress address, final ConnectAttemptHandler connectionListener)
	{
		// failListener is replaced even when the call is rejected below, so a second connect
		// attempt redirects failure reports.
		this.failListener = connectionListener;
		if (state != SocketState.DISCONNECTED)
		{
			getManager().getLogger().error(TAG, "Already connecting or connected!");
			return false;
		}
		connectStart = System.currentTimeMillis();
		this.state = SocketState.CONNECTING;
		// Uses the listener field, so setListener must be called before connect for onConnected to
		// be delivered.
		startConnect(listener, address);
		return true;
	}


	@Override
	public final void onTick(long currentTime)
	{
		if (state == SocketState.CONNECTING || state == SocketState.RECONNECTING)
		{
			// The timeout covers first connects and reconnects alike, because resetConnection also
			// restamps connectStart. Example: with connectTimeout 10000 and connectStart 1000, a
			// tick at 11001 fails with TIMED_OUT.
			if (connectStart + getManager().getPlatform().connectTimeout < currentTime)
			{
				teardown(listener, true);
				DeviceConnection device = getManager().getDevice(address);
				ConnectAttemptHandler.StateEntry entry = new ConnectAttemptHandler.StateEntry(device, ConnectAttemptHandler.FailReason.TIMED_OUT);
				device.resolveFailure(failListener, entry);
			}
			else if (state == SocketState.RECONNECTING)
			{
				// The ConnectTask failed during a reconnect. Setting DISCONNECTED first makes
				// handleError take its retry branch, and the 'unreachable' reason then forces a
				// teardown instead of another attempt.
				if (!reconnecting.get())
				{
					state = SocketState.DISCONNECTED;
					handleError("Network unreachable!");
				}
			}
		}
		else if (state == SocketState.CONNECTED)
		{
			// Reads are polled at most once per tick, and only after more than 500 ms have passed
			// since lastActivity.
			if (lastActivity + 500 < currentTime)
			{
				try
				{
					int i = selector.select(1000);
					if (i != 0)
					{
						selectedKeys = selector.selectedKeys();
						keyIterator = selectedKeys.iterator();
						while (keyIterator.hasNext())
						{
							currentKey = keyIterator.next();
							if (!currentKey.isValid())
							{
								handleError("Socket channel no longer valid, reconnecting...");
								break;
							}

							if (currentKey.isReadable())
							{
								boolean reading;
								int count;

								try
								{
									count = channel.read(readBuffer);
								}
								catch (Exception e)
								{
									getManager().getLogger().error("WifiSocketRead", "Exception: " + e.getMessage());
									handleError("Connection reset by peer, reconnecting...");
									break;
								}
								// Keeps reading while the receiving callback returns true; a
								// callback that returns false ends the loop after one chunk.
								do
								{
									reading = handleRead(count);
									if (reading)
									{
										count = channel.read(readBuffer);
									}
								} while (reading);
							}
							keyIterator.remove();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Only a connected socket reconnects here; an error after a teardown or during
					// a reconnect is only printed.
					if (state == SocketState.CONNECTED)
					{
						handleError("Connection reset by peer, reconnecting...");
					}
				}
			}
		}
	}


	public final SocketState getState()
	{
		return state;
	}


	public final void disconnect()
	{
		stopRequested = true;
		reconnecting.set(false);
		teardown(listener, false);
	}

	public final boolean send(byte[] data)
	{
		if (getState() == SocketState.CONNECTED)
		{
			sendBytes(data);
			return true;
		}
		return false;
	}

	final void interruptIo()
	{
		// Stop any blocking I/O on the connect thread
		if (ioThread != null)
		{
			ioThread.interrupt();
		}
	}


	private boolean handleRead(int bytes)
	{
		boolean deliverResult = false;
		if (bytes > 0)
		{
			// Copies exactly the bytes just read, then clears the buffer so the next read fills it
			// from index 0, which readBytes relies on.
			byte[] b = readBytes(readBuffer, bytes);
			((Buffer) readBuffer).clear();
			getManager().getLogger().debug(TAG, String.format("Received %s bytes.", bytes));
			if (state == SocketState.CONNECTED)
			{
				if (reconnectListener != null)
				{
					deliverResult = deliver(reconnectListener, b);
				}
				else
				{
					deliverResult = deliver(listener, b);
				}
			}
		}
		else if (bytes < 0)
		{
			// -1 means the peer closed the stream. A count of 0 falls through and returns false,
			// which ends the read loop.
			handleError("Connection reset by peer (read -1 bytes), reconnecting...");
		}
		return deliverResult;
	}


	private void handleError(String reason)
	{
		if (stopRequested)
		{
			teardown(listener, true);
		}
		else
		{
			if (state != SocketState.RECONNECTING)
			{
				retryCount++;
				// Don't try to reconnect when the network is unreachable.
				boolean unreachableFound = false;
				if (!TextUtils.isEmpty(reason) && reason.contains("unreachable"))
				{
					unreachableFound = true;
				}
				// Example: errors at retryCount 0, 1 and 2 reconnect with counts 1 to 3, and a
				// fourth error before a successful connect reaches 4 and tears down. Any reason
				// containing 'unreachable' tears down at once.
				if (retryCount <= 3 && !unreachableFound)
				{
					getManager().getLogger().debug(TAG, reason);
					state = SocketState.RECONNECTING;
					resetConnection(true);
				}
				else
				{
					teardown(listener, true);
				}
			}
			else
			{
				getManager().getLogger().error(TAG, "Got reconnect call when already reconnecting!");
			}
		}
	}

	private void resetConnection(boolean notifyListeners)
	{
		// Closes the old channel and selector before ConnectTask replaces them, and restamps
		// connectStart so onTick's timeout counts from this attempt.
		closeSocket();
		if (notifyListeners)
		{
			notifyReconnecting(listener);
		}
		reconnecting.set(true);
		connectStart = System.currentTimeMillis();
		startConnect(listener, address);
	}

	private void startConnect(SocketCallback listener, InetAddress address)
	{
		stopRequested = false;
		this.address = address;
		getManager().getLogger().info(TAG, "Connecting to " + this.address + "...");
		this.connectTask.listener = listener;
		SocketTicker.getInstance().postConnect(connectTask);
	}

	private static byte[] readBytes(ByteBuffer buffer, int length)
	{
		byte[] packet = new byte[length];
		((Buffer) buffer).rewind();
		buffer.get(packet, 0, length);
		return packet;
	}

	private boolean deliver(SocketCallback listener, byte[] data)
	{
		return listener.onData(data);
	}

	private void notifyConnected(final SocketCallback listener)
	{
		getManager().getLogger().info(TAG, "Successfully connected to " + address);
		if (listener != null)
		{
			getManager().postToWorker(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onConnected();
				}
			});
		}
	}

	private void notifyReconnecting(final SocketCallback listener)
	{
		if (listener != null)
		{
			listener.onReconnecting();
		}
	}

	private void notifyReconnected(final SocketCallback listener)
	{
		if (listener != null)
		{
			getManager().postToWorker(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onReconnected();
				}
			});
		}
	}

	private void closeSocket()
	{
		if (channel != null)
		{
			try
			{
				channel.close();
			}
			catch (Exception e)
			{
				getManager().getLogger().error(TAG, "Exception when trying to close socket. Message: ", e.getMessage());
			}
		}
		else
		{
			getManager().getLogger().debug(TAG, "Tried to close socket, but socket instance was null.");
		}
		if (selector != null)
		{
			try
			{
				selector.close();
			}
			catch (Exception e)
			{
				getManager().getLogger().error(TAG, "Exception when trying to close selector. Message: ", e.getMessage());
			}
		}
	}

	void teardown(final SocketCallback listener, boolean reconnect)
	{
		// Cancels a pending connect and interrupts a blocked one. If the interrupt surfaces in
		// ConnectTask as ClosedByInterruptException, it is not reported as a failure.
		SocketTicker.getInstance().removeConnect(connectTask);
		interruptIo();
		closeSocket();
		channel = null;
		state = SocketState.DISCONNECTED;
		// onDisconnected runs synchronously on the caller's thread, unlike onConnected and
		// onReconnected, which are posted to the manager's worker.
		if (listener != null)
		{
			listener.onDisconnected();
		}
		getManager().getLogger().info(TAG, "Disconnected from " + address);
	}

	private DeviceManager getManager()
	{
		if (manager == null)
		{
			manager = DeviceManager.getInstance();
		}
		return manager;
	}

	/**
	 * One instance is reused for every attempt, so listener and retries carry over between runs;
	 * retries is reset only when it reaches the limit.
	 */
	private final class ConnectTask implements Runnable
	{

		private SocketCallback listener;
		private int retries;

		@Override
		public final void run()
		{
			try
			{
				// Clear a stale interrupt flag before blocking I/O
				Thread.interrupted();
				// Recorded so that teardown's interruptIo can break the blocking open below.
				ioThread = Thread.currentThread();

				// The open call blocks until the TCP connect completes or fails; only afterwards
				// is the channel switched to non-blocking and registered.
				channel = SocketChannel.open(new InetSocketAddress(address, 50008));
				channel.configureBlocking(false);
				selector = Selector.open();
				channel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				readBuffer = ByteBuffer.allocateDirect(2048);

				while (true)
				{
					if (selector.select(1000) != 0)
					{
						selectedKeys = selector.selectedKeys();
						keyIterator = selectedKeys.iterator();
						while (keyIterator.hasNext())
						{
							currentKey = keyIterator.next();
							// The first writable key marks the connection ready. A plain connect
							// reports onConnected, while a reconnect stamps lastActivity and
							// reports onReconnected.
							if (currentKey.isWritable())
							{
								if (state == SocketState.CONNECTING || state == SocketState.RECONNECTING)
								{
									boolean r = state == SocketState.RECONNECTING;
									reconnecting.set(false);
									state = SocketState.CONNECTED;
									if (!r)
									{
										notifyConnected(listener);
									}
									else
									{
										getManager().getLogger().info(TAG, "Successfully reconnected. Starting pair verify process...");
										lastActivity = System.currentTimeMillis();
										notifyReconnected(listener);
									}
									retryCount = 0;
								}
								keyIterator.remove();
								return;
							}
							keyIterator.remove();
						}
						continue;
					}
					// Example: each empty round waits up to one second in select and then sleeps
					// 250 ms. retries reaches 5 after five empty rounds, and the sixth empty round
					// reports NATIVE_CONNECTION_FAILED, at most about 7.25 seconds in all.
					if (retries >= 5)
					{
						retries = 0;
						if (failListener != null)
						{
							DeviceConnection device = getManager().getDevice(address);
							if (!device.isNullDevice())
							{
								ConnectAttemptHandler.FailReason failReason = ConnectAttemptHandler.FailReason.NATIVE_CONNECTION_FAILED;
								ConnectAttemptHandler.StateEntry entry = new ConnectAttemptHandler.StateEntry(device, failReason);
								device.resolveFailure(failListener, entry);
								return;
							}
							getManager().getLogger().error(TAG, "Unable to find goip device to post Connection Fail event!");
						}
						return;
					}
					retries++;
					try
					{
						Thread.sleep(250);
					}
					catch (Exception e)
					{
						// An interrupt during the sleep, such as the one teardown sends, ends the
						// attempt without a report.
						return;
					}
				}
			}
			catch (Exception e)
			{
				// Clearing this flag is what lets onTick notice a failed reconnect.
				reconnecting.set(false);
				if (failListener != null)
				{
					DeviceConnection device = getManager().getDevice(address);
					if (!(e instanceof ClosedByInterruptException))
					{
						if (!device.isNullDevice())
						{
							ConnectAttemptHandler.FailReason failReason = ConnectAttemptHandler.FailReason.NATIVE_CONNECTION_FAILED;
							String message = e.getMessage();
							// Any exception text containing 'unreachable' is reported as
							// NETWORK_UNREACHABLE instead of NATIVE_CONNECTION_FAILED.
							if (!TextUtils.isEmpty(message) && message.contains("unreachable"))
							{
								failReason = ConnectAttemptHandler.FailReason.NETWORK_UNREACHABLE;
							}
							ConnectAttemptHandler.StateEntry entry = new ConnectAttemptHandler.StateEntry(device, failReason);
							device.resolveFailure(failListener, entry);
						}
						else
						{
							getManager().getLogger().error(TAG, "Unable to find goip device to post Connection Fail event!");
						}
					}
				}
				else
				{
					e.printStackTrace();
					getManager().getLogger().error(TAG, "ConnectionFailListener is null!");
				}
			}
		}
	}
	public interface SocketCallback
	{
		/**
		 * A true return makes the socket read again at once and deliver the next chunk.
		 */
		boolean onData(byte[] data);

		void onConnected();

		void onReconnecting();

		void onReconnected();

		void onDisconnected();
	}

	void sendBytes(byte[] data)
	{
		// A non-blocking write may send only part of the buffer, so the loop repeats until every
		// byte is out.
		writeBuffer = ByteBuffer.wrap(data);
		try
		{
			while (writeBuffer.hasRemaining())
			{
				channel.write(writeBuffer);
			}
			getManager().getLogger().info(TAG, ByteUtils.concatToString("Sent ", data.length, " bytes."));
		}
		catch (IOException e)
		{
			// Reports WIFI_SOCKET_ERROR to the manager before tearing down, so the error arrives
			// ahead of the disconnect.
			getManager().notifyError(ErrorCode.WIFI_SOCKET_ERROR, e.getMessage());
			getManager().getLogger().error(TAG, "Exception when trying to send! Message: ", e.getMessage());
			// Tear down so the listener gets a disconnect event.
			teardown(listener, false);
		}
	}
}
