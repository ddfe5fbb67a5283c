/*
 * Owns one process-wide UDP socket. A background thread started by startListening receives
 * datagrams into a shared 1500-byte buffer and offers each one to the registered listeners. send
 * checks size and host, then hands the actual transmission to the IotCore executor. Counters for
 * sent, received and failed traffic are kept in a SocketStats instance. The socket is opened on
 * the first getInstance call.
 */
package com.cyritro.iot;

import com.cyritro.iot.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *
 * This class is responsible for UDP communication and received data dispatching.
 *
 */
final class IotSocket {

    private DatagramSocket socket;
    private boolean listening = false;
    /**
     * Copy-on-write set: a listener may be added while dispatch is iterating, a listener added
     * twice is kept once, and iteration follows insertion order.
     */
    private final Set<IotSocket.PacketListener> listeners = new CopyOnWriteArraySet<>();

    private IotSocket.SocketStats stats = new IotSocket.SocketStats();

    /**
     * Holder idiom: the JVM creates INSTANCE, and so opens the socket, only on the first
     * getInstance call.
     */
    private static final class InstanceHolder {
        private static final IotSocket INSTANCE = new IotSocket();
    }

    public static IotSocket getInstance() {
        return IotSocket.InstanceHolder.INSTANCE;
    }

    /**
     * Allocated on the first receive and reused for every later datagram; only the listener thread
     * touches them.
     */
    private byte[] buffer;
    private DatagramPacket packet;

    private IotSocket() {
        openSocket();

    }

    public final void addListener(IotSocket.PacketListener listener) {
        listeners.add(listener);
    }

    public final void startListening() {
        // A second call while the flag is set only logs a warning, so one receive thread runs per
        // listening period.
        if (!listening) {
            listening = true;
            Thread conduitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (listening) {
                        long start = System.currentTimeMillis();
                        receivePacket();
                        long stop = System.currentTimeMillis();

                        // Paces the loop to about one receive per 25 ms: a receive that took 10 ms
                        // is followed by a 15 ms sleep, and one that took 25 ms or more by none.
                        int sleep = (int) (25L - (stop - start));
                        if (sleep > 0) {

                            try {
                                Thread.sleep(sleep);
                            } catch (InterruptedException e) {
                                // sleep failed
                            }
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            IotLog.logError("IotSocket", "Listener thread was interrupted! No longer listening for UDP packets.");
                            listening = false;
                        }
                    }
                }
            });
            conduitThread.start();
        } else {
            IotLog.logWarning("IotSocket", "startListening() called, but socket is already listening!");
        }
    }

    public final IotResult send(final DatagramPacket packet, final HostAddress host) {
        IotResult result;
        // Anything over 1500 bytes, the size of the receive buffer, is rejected with OVERFLOW
        // before the host is checked.
        if (packet.getLength() > 1500) {
            IotCore.getInstance().report("IotSocket", IotResult.SOCKET_SEND_DATAGRAM_TOO_LARGE, "Datagram is over the max MTU size.");
            result = IotResult.OVERFLOW;
            return result;
        }
        result = verifyHost(host);
        if (result != IotResult.SUCCESS) {
            IotCore.getInstance().report("IotSocket", result, "Host verification failed.");
            return result;
        }
        // The send happens later on the executor, so SUCCESS means only that the datagram passed
        // the checks and was queued; failures are reported and counted from that thread.
        IotCore.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(packet);
                } catch (Exception e) {
                    IotCore.getInstance().report("IotSocket", IotResult.SOCKET_SEND_EXCEPTION, "Failed to send datagram. Error message from exception: " + e.getMessage());
                    IotLog.logError("IotSocket", "Failed to send! Error: " + e.getMessage());
                    // Locks on stats because sends on executor threads may update the counters at
                    // the same time.
                    synchronized (stats) {
                        stats.sendErrors++;
                        stats.errorBytes += packet.getLength();
                    }
                    return;
                }
                synchronized (stats) {
                    stats.sentPackets++;
                    stats.sentBytes += packet.getLength();
                }
            }
        });

        return IotResult.SUCCESS;
    }

    private void openSocket() {
        try {
            socket = new DatagramSocket();
        } catch (Exception e) {
            IotLog.logError("IotSocket", "Exception creating Datagram Socket! Error: " + e.getMessage());
        }

    }

    private void receivePacket () {
        try {
        if (buffer == null) {
            buffer = new byte[1500];
            packet = new DatagramPacket(buffer, buffer.length);
        }

            socket.receive(packet);
            // Hand listeners a packet limited to the received length.
            DatagramPacket copy = new DatagramPacket(packet.getData(), packet.getLength(), packet.getAddress(), packet.getPort());
            // The copy shares the reused buffer, so a listener must take what it needs before
            // returning; the next receive overwrites the bytes.
            dispatch(copy);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dispatch(DatagramPacket p) {
        // Datagrams of 1500 bytes or more are dropped without being counted.
        if (p != null && p.getLength() < 1500) {
            stats.receivedPackets++;
            stats.receivedBytes += p.getLength();
            if (listeners.size() > 0) {
                // iterate, dispatch and break if necessary
                for (IotSocket.PacketListener l : listeners) {
                    // Dispatch stops at the first listener that returns true. Listeners are
                    // asked in the order they were added.
                    final boolean b = l.onPacket(p);
                    if (b) {
                        break;
                    }
                }
            }
        }
    }

    private IotResult verifyHost(HostAddress host) {

        int port;
        // IPv4 hosts must also pass isUsable; IPv6 hosts go straight to the port check, and any
        // other address type is refused.
        switch(host.getAddressType()) {
            case IPV4:
                if (!host.isUsable()) {
                    return IotResult.SOCKET_HOST_INVALID;
                }
                port = host.getPort();
                break;
            case IPV6:
                port = host.getPort();
                break;
            default:
                return IotResult.SOCKET_HOST_INVALID;
        }
        if (!ByteUtils.isValidLength(port)) {
            return IotResult.SOCKET_HOST_INVALID_PORT;
        }

        return IotResult.SUCCESS;
    }

    /**
     * A class for collecting statistics about socket messages.
     */
    public final class SocketStats {
        int receivedPackets;
        int sentPackets;
        long receivedBytes;
        long sentBytes;

        int sendErrors;
        long errorBytes;

    }

    /**
     * An interface that any class who wants to listen for incoming UDP packets should add to the listener collection.
     * Listeners are called in turn for each incoming packet until one returns true. It is up to them to inspect
     * the data or header and decide if it was meant for them or not.
     */
    public interface PacketListener {
        /**
         * Return true to claim the packet and stop it being offered to later listeners.
         */
        boolean onPacket(DatagramPacket data);
    }
}
