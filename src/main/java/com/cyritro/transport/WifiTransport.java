/*
 * Channel over a WifiDevice socket that sends writes one at a time and maps socket status to
 * connection state. write queues data, and onTimeout(timeMs) sends the next queued item when none
 * is in flight. It resends that item after the platform write timeout, up to maxRetries times,
 * before reporting an error. A write stays in flight until onData gets data that handleData does
 * not take, retries run out, or the socket connects, starts reconnecting or disconnects.
 * initialize must run before the other calls, since they read connection; socket events then push
 * computeState results to connection.updateState.
 */
package com.cyritro.transport;

import com.cyritro.units.Bitmask;
import com.cyritro.units.Duration;
import com.cyritro.units.Percent;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

final class WifiTransport extends BaseChannel
{

	
    private final SocketTicker executor;
    private final WifiDevice socket;
    private final SocketCallbacks socketCallbacks;
    private PairingSession stateListener = null;
    /**
     * True from sending a queued item until it completes or gives up; while it is set, onTimeout
     * starts no new write.
     */
    private final AtomicBoolean writeInProgress;
    private final LinkedList<PendingWrite> writeQueue;
    private long timeoutStart;
    private PendingWrite currentWrite;
    private DeviceConnection connection;
    /**
     * Previous computeState result, kept so notifyStateChange can pass both old and new states.
     */
    private int lastState = 0;


    WifiTransport(WifiDevice socket)
	{
		this.socket = socket;
        socketCallbacks = new SocketCallbacks();
		if (this.socket != null)
        {
            this.socket.setConnectionListener(socketCallbacks);
        }
		writeInProgress = new AtomicBoolean(false);
		writeQueue = new LinkedList<>();
        executor = SocketTicker.getInstance();
    }


    @Override
    public void initialize(DeviceConnection connection)
    {
        this.connection = connection;
        stateListener = connection.pairingState;
        lastState = computeState();
    }


    @Override
    public boolean canHandle(ConnectAttemptHandler connector)
    {
        boolean result = false;
        int oldState = computeState();
        // When connectTo accepts the attempt, the state change and a cleared failure are reported;
        // otherwise the attempt is reported as already connecting or connected.
        if (socket.connectTo(connector))
        {
            result = true;
            int newState = computeState();
            connection.updateState(oldState, newState);
            connection.resolveFailure(ConnectAttemptHandler.FailReason.NULL);
        }
        else
        {
            connection.resolveFailure(connector, ConnectAttemptHandler.FailReason.ALREADY_CONNECTING_OR_CONNECTED);
        }
        return result;
    }


    @Override
    public void handle(ConnectAttemptHandler connector)
    {
        socket.connect(connector);
    }


    @Override
    public void close()
    {
        socket.disconnect();
    }


    @Override
    public void write(final byte[] data)
    {
        // The add runs inside a Runnable handed to the SocketTicker, not on the caller's stack;
        // sending happens later, in onTimeout.
        executor.postUpdate(new Runnable()
        {
            @Override
            public void run() {
                writeQueue.add(new PendingWrite(data));
            }
        });
    }


    @Override
    public void onTimeout(long timeMs)
    {
        // Trace with writeTimeout 5000 ms and maxRetries 2: a tick at 1000 sends and sets
        // timeoutStart. Ticks at 6000 and 11000 resend, with retries 1 and then 2. At 16000
        // retries is no longer below 2, so the error is raised and the write is released: one send
        // plus maxRetries resends in all.
        if (!writeInProgress.get() && writeQueue.size() > 0)
        {
            writeInProgress.set(true);
            timeoutStart = timeMs;
            currentWrite = writeQueue.poll();
            socket.sendBytes(currentWrite.data);
        }
        if (isWriteTimedOut(timeMs))
        {
            if (currentWrite.retries < connection.getManager().getPlatform().maxRetries)
            {
                currentWrite.retries++;
                connection.getManager().getLogger().warn("WifiTransport", "Write timed out, retrying...");
                timeoutStart = timeMs;
                socket.sendBytes(currentWrite.data);
            }
            else
            {
                connection.getManager().notifyError(ErrorCode.OPERATION_TIMED_OUT, "Write to device timed out!");
                connection.getManager().getLogger().error("WifiTransport", "Write operation timed out!");
                // On giving up, the written data itself, not a reply, is passed to onResponse.
                connection.onResponse(currentWrite.data);
                // currentWrite is left set, but with writeInProgress false isWriteTimedOut returns
                // false, and the next tick polls the queue.
                writeInProgress.set(false);
            }
        }
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    @Override
	public TransportType getState() {
		return TransportType.WIFI;
	}


    @Override
    public int getPriority()
    {
        return 0;
    }


    @Override
    public Percent getChannel()
    {
        return Percent.FULL;
    }

    public int computeState()
    {
        // Init by default as disconnected
        int newState = ConnectionState.UNDISCOVERED.combineWith(ConnectionState.DISCONNECTED);
        // An untracked device reports undiscovered and disconnected, whatever the socket says.
        if (connection.getManager().isDeviceTracked(connection.getIdentifier()))
        {
            // Device is here, check to see how the socket is doing
            SocketState socketState = socket.getStatus();
            if (socketState == SocketState.DISCONNECTED)
            {
                newState = ConnectionState.DISCOVERED.combineWith(ConnectionState.DISCONNECTED);
            }
            else if (socketState == SocketState.CONNECTING)
            {
                newState = ConnectionState.DISCOVERED.withBit(ConnectionState.CONNECTING_OVERALL.combineWith(ConnectionState.CONNECTING));
            }
            else if (socketState == SocketState.CONNECTED)
            {
                newState = ConnectionState.DISCOVERED.withBit(ConnectionState.CONNECTING_OVERALL.combineWith(ConnectionState.CONNECTED));
            }
            else if (socketState == SocketState.RECONNECTING)
            {
                newState = ConnectionState.DISCOVERED.withBit(ConnectionState.CONNECTING_OVERALL.combineWith(ConnectionState.RECONNECTING));
            }
            else
            {
                // Unknown socket states are logged and treated as discovered but disconnected.
                connection.getManager().logError(false, "Unhandled wifi socket state!");
                newState = ConnectionState.DISCOVERED.combineWith(ConnectionState.DISCONNECTED);
            }
        }
        return newState;
    }


    public InetAddress getAddress()
    {
        return socket.getAddress();
    }


    private boolean isWriteTimedOut(long timeMs)
    {
        // An invalid writeTimeout disables timeouts, so a write then waits only for onData or a
        // socket event.
        return (writeInProgress.get() && currentWrite != null && Duration.isValid(connection.getManager().getPlatform().writeTimeout) && (timeoutStart + connection.getManager().getPlatform().writeTimeout.getMillis() <= timeMs));
    }


    private void notifyStateChange()
    {
        int old = lastState;
        lastState = computeState();
        // Reported with Bitmask.Intent.INTENTIONAL, unlike the updateState call in canHandle.
        connection.updateState(old, lastState, Bitmask.Intent.INTENTIONAL);
    }


    private static final class PendingWrite
    {
        private final byte[] data;
        /**
         * Counts resends of this write and is compared against the platform's maxRetries.
         */
        private byte retries = 0;

        public PendingWrite(byte[] d)
        {
            data = d;
        }
    }


    private final class SocketCallbacks implements WifiSocket.SocketCallback
    {

        @Override
        public final void onConnected()
        {
            // Clearing the flag lets the next tick send queued data.
            writeInProgress.set(false);
            notifyConnected();
            notifyStateChange();
        }

        @Override
        public final void onReconnecting()
        {
            writeInProgress.set(false);
            // Pending and in-flight writes are dropped and the pairing client is reset; the state
            // is not recomputed here.
            writeQueue.clear();
            currentWrite = null;
            connection.resetForReconnect();
            if (stateListener != null) stateListener.resetClient();
        }

        @Override
        public final void onReconnected()
        {
            // Only notifies. The state is recomputed in onConnected and onDisconnected, not here.
            notifyConnected();
        }

        @Override
        public final void onDisconnected()
        {
            writeInProgress.set(false);
            writeQueue.clear();
            currentWrite = null;
            notifyDisconnected();
            notifyStateChange();
        }

        @Override
        public final boolean onData(byte[] data)
        {
            boolean handled = handleData(data);
            if (!handled)
            {
                // Data not taken by handleData ends the in-flight write, so the next tick can
                // send.
                writeInProgress.set(false);
            }
            return handled;
        }
    }
}
