package com.cyritro.iot;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.iot.message.CoinMessage;
import com.cyritro.iot.message.ConduitPacket;
import com.cyritro.iot.message.DerivedCoinMessage;
import com.cyritro.iot.message.NestedMessage;
import com.cyritro.iot.protocol.Coin;
import com.cyritro.iot.protocol.Crypto;
import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.iot.protocol.KeyPair;
import com.cyritro.iot.protocol.Nonce;
import com.cyritro.iot.protocol.PrivateKey2;
import com.cyritro.iot.protocol.PublicKey2;
import com.cyritro.iot.util.ByteFlags;
import com.cyritro.iot.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

//region Implementation

/**
 * Base class for any iOT Core device, Accessory or Controller.
 * <p>An IoTDevice provides server discovery, and client connections to IoT servers.</p>
 */
public abstract class IotDevice
{
    //region Interfaces

    /**
     * Provide custom resolution for addresses.
     */
    public interface CustomResolver {
        /**
         * Resolve the listing service's directory addresses.
         * @param value The current list of directory service addresses.
         * @return List of directory addresses to use.
         */
        DirectoryList resolveDirectories(final DirectoryList value);
        /**
         * Resolve the listing service's node addresses.
         * @param value The current list of node addresses.
         * @return List of node addresses to use.
         */
        NodeList resolveNodes(final NodeList value);
    }

    public interface ReadyListener {
        /** Notifies when device ready to connect to peers/servers. */
        void onReady();
    }

    //endregion

    /**
     * Role for this device.
     */
    enum Role {
        ACCESSORY,
        CONTROLLER
    }

    private Role role;
    private IotSocket socketManager;
    private Nonce buffers;
    private DirectoryList directories;
    private NodeList nodes;
    private short pendingRequests;
    private CustomResolver resolver;
    private short lookupIndex;
    private byte networkId;
    private ArrayList<IotConnection> connections;
    private IotConnection primaryConnection;
    private KeyPair keys = new KeyPair();
    private IotCore errors;
    private LookupTimer lookupTimer;

    private ByteFlags state = new ByteFlags();
    private ReadyListener readyListener;
    private Set<ReadyListener> listeners;

    /**
     * Construct with device role.
     * @param pRole Role for this device.
     * @param pNetworkId Network id sent with lookup requests.
     */
    IotDevice(final Role pRole, final byte pNetworkId) {
        // The device key pair is handed to every connection bound to this device.
        keys.setRemoteKey(new PrivateKey2(ByteUtils.generateScalar()));
        keys.setLocalKey(new PublicKey2(EncryptUtil.curveDonna(keys.getRemoteKey().toBytes(), null)));
        directories = resolveDirectoriesInternal(null);
        nodes = resolveNodesInternal(null);
        role = pRole;
        pendingRequests = 0;
        connections = new ArrayList<>(0);
        lookupIndex = 0;
        networkId = pNetworkId;
        buffers = new Nonce(ByteUtils.randomBytes(4));
        errors = IotCore.getInstance();
        listeners = new CopyOnWriteArraySet<>();

        primaryConnection = new IotConnection(this);
        primaryConnection.setListener(new IotConnection.Listener() {
            @Override
            public void onConnected() {
                // NO OPERATION REQUIRED
            }

            @Override
            public void onPacket(final DatagramPacket datagram) {
                handleLookupPacket(datagram);
            }
        });

        socketManager = IotSocket.getInstance();
        socketManager.addListener(new IotSocket.PacketListener() {
            @Override
            public boolean onPacket(final DatagramPacket datagram) {
                return routePacket(datagram);
            }
        });
        bindConnection(primaryConnection);
        lookupTimer = new LookupTimer(new LookupTimerCallback());
        lookupTimer.setInterval(IotCore.getSharedConfig().lifetimeMillis);
        lookupTimer.start();

        IotLog.logDebug("IotDevice", "Device initialized.");
    }

    ArrayList<IotConnection> getConnections() { return connections; }

    void addListener(ReadyListener listener) {
        listeners.add(listener);
    }

    /**
     * Resolves node addresses through the custom resolver, if any.
     * @param value The host node list.
     * @return The node list to use for the device.
     */
    private NodeList resolveNodesInternal(final NodeList value) {
        final NodeList resolved;
        if (resolver != null) {
            resolved = resolver.resolveNodes(value);
        } else {
            resolved = value;
        }
        return resolved == null ? new NodeList() : resolved;
    }

    /**
     * Resolves directory addresses through the custom resolver, if any,
     * falling back to the built-in directory hosts.
     * @param value The directory list.
     * @return The directory list to use for the device.
     */
    /**
     * Host setting: the system property "iot.directory.host" names the one host every built-in
     * directory address is replaced by. It is loopback unless set, so no run reaches the relay's
     * fixed hosts; set it to "" to use them.
     */
    private static InetAddress directoryAddress(String builtIn) throws java.net.UnknownHostException {
        String host = System.getProperty("iot.directory.host", "127.0.0.1");
        return InetAddress.getByName(host.isEmpty() ? builtIn : host);
    }

    private DirectoryList resolveDirectoriesInternal(final DirectoryList value) {
        DirectoryList result = value;

        if (resolver != null) {
            result = resolver.resolveDirectories(result);
        }
        if (result == null || result.size() == 0) {
            result = new DirectoryList();
            try {
                result.addAddress(directoryAddress("203.0.113.1"));
                result.addAddress(directoryAddress("203.0.113.2"));
                result.addAddress(directoryAddress("203.0.113.3"));
                result.addAddress(directoryAddress("203.0.113.4"));
                result.addAddress(directoryAddress("203.0.113.5"));
                result.addAddress(directoryAddress("203.0.113.6"));
                result.addAddress(directoryAddress("203.0.113.7"));
                result.addAddress(directoryAddress("203.0.113.8"));
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    /**
     * Triggers the shared socket manager.
     */
    public void flush() {
        socketManager.startListening();
    }

    /** The listener for this device. */
    public void setReadyListener(ReadyListener value)
    {
        readyListener = value;
    }

    /**
     * Lookup timer.
     */
    private void onLookupTick(final long elapsed) {
        if (isLookupScheduled()) {
            IotLog.logDebug("IotDevice", String.format("Performing scheduled listings lookup [device=%s].", this));
            setLongLookupTimer();
            startLookup();
        } else if (isLookupTimedOut()) {
            IotLog.logVerbose("IotDevice", String.format("Lookup request timed out, retrying [device=%s]", this));
            startLookup();
        } else {
            lookupTimer.stop();
        }
    }

    /**
     * Bind a connection to the device once the device is ready.
     * @param connection Connection to bind.
     */
    void attachConnection(final IotConnection connection) {
        bindConnection(connection);
    }

    public IotResult bindConnection(final IotConnection connection) {
        IotResult result;

        if (connection == null) {
            errors.report("IotDevice", IotResult.DEVICE_BIND_NULL_CONNECTION, "Can't bind connection, as it is null.");
            result = IotResult.NULL;
        } else if (role != Role.ACCESSORY && role != Role.CONTROLLER) {
            errors.report("IotDevice", IotResult.DEVICE_BIND_UNDEFINED_ROLE, "Device is neither an accessory, nor a controller!");
            result = IotResult.INVALID;
        } else {
            // bind the connection to the device
            connections.add(connection);
            // initialize the connection session with current known nodes
            final NodeList session = new NodeList();
            session.addAll(nodes);
            connection.setSession(session);
            // transfer the device keypair to the connection
            connection.setDecryptor(keys.getRemoteKey());   // decrypt(request)
            connection.setEncryptor(keys.getLocalKey());    // encrypt(payload)
            IotLog.logDebug("IotDevice", String.format("Connection bound to device [device=%s][connection=%s].", this, connection));
            result = IotResult.SUCCESS;
        }

        return result;
    }

    /**
     * Start a listings lookup request.
     * @return IotResult of start.
     */
    private IotResult startLookup() {
        final InetAddress res;
        final ConduitPacket req = createLookupRequest();

        if (req == null) {
            errors.report("IotDevice", IotResult.DEVICE_LOOKUP_CREATE_PACKET_FAILED, "Failed to create lookup packet.");
            return IotResult.INTERNAL;
        }
        final HostAddress bestHost = new HostAddress();
        // setup the connection ipAddr and public key for the lookup
        res = pickHost(bestHost);
        if (res == null) {
            errors.report("IotDevice", IotResult.DEVICE_LOOKUP_NO_VALID_HOST, "Unable to find a valid host to send lookup packet to.");
            return IotResult.NOT_READY;
        }
        // update the connection with parameters necessary
        // to send a packet to the pre-selected directory.
        final Node bestNode = new Node();
        final PublicKey2 devicePk = Crypto.basePoint();
        bestNode.setKey(devicePk);
        bestNode.setIndex((short) 0);
        primaryConnection.connect(bestNode, bestHost);
        primaryConnection.send(req);

        // packet has been dispatched to a host provider
        pendingRequests |= 0x03;
        return IotResult.SUCCESS;
    }

    /** Forces the listings lookup to occur immediately */
    public void forceLookup() {
        if (lookupTimer.isEnabled()) {
            IotLog.logVerbose("IotDevice", String.format("Forcing listings lookup [device=%s].", this));
            lookupTimer.reset();
        }
    }

    /**
     * Whether the device has received a valid list of directories and nodes.
     * @return true if device is connected and listings loaded.
     */
    public final boolean isReady() {
        return state.getValue() == 3 || state.getValue() == 4;
    }

    /**
     * Choose a host from {@link #directories} list. Pick a round robin
     * endpoint, skipping hosts chosen in earlier rounds.
     * @param addr HostAddress slot where resolved and selected host will be filled.
     * @return IP address of the resolved directory server.
     */
    private InetAddress pickHost(final HostAddress addr) {
        int selHost = 0;
        byte[] tickets = new byte[32];
        final boolean[] excluded = new boolean[IotCore.getSharedConfig().retryLimit];
        InetAddress result = null;
        DirectoryList dl = directories;

        if (dl.size() != 0) {
            // tries to choose a RR (RoundRobin) listings host
            for (int x = 0; x <= lookupIndex; x++)
            {
                for (int i = 0; i < dl.size(); i++) {
                    final InetAddress host = dl.getAddress(i);
                    final byte[] ticket;
                    if (!excluded[i] && ByteUtils.compareUnsigned(ticket = EncryptUtil.sha256(buffers.toBytes(), host.getAddress()), tickets, 4) > 0) {
                        tickets = Arrays.copyOf(ticket, ticket.length);
                        result = host;
                        selHost = i;
                        // derive the port from the fallback base port and the ticket
                        int port = IotCore.getSharedConfig().fallbackPort + (tickets[31] & 0x1F);
                        addr.setSocketAddress(new InetSocketAddress(host, port));
                    }
                }
                // host has been chosen, exclude from next RR rounds
                excluded[selHost] = true;
                tickets = new byte[32];
            }
            // move CW (Clock Wise) to the next RR (RoundRobin) listings host
            lookupIndex = (short) ((lookupIndex + 1) % dl.size());
        }
        return result;
    }

    /**
     * Create a request to be sent for the listings, with device specific values.
     * @return ConduitPacket to be sent to host.
     */
    private ConduitPacket createLookupRequest() {
        final ConduitPacket conduit;
        if (role == Role.ACCESSORY) {
            conduit = new ConduitPacket(ConduitPacket.MessageType.REQ_ACCESSORY_LOOKUP);
            final NestedMessage nested = new NestedMessage();
            final CoinMessage coin = new CoinMessage();

            coin.setType((short) 3);
            coin.setWorld((short) networkId);
            coin.setCoin(new Coin(getAccessoryPayload()));
            nested.setBody(coin);
            conduit.setMessage(nested);
        } else if (role == Role.CONTROLLER) {
            conduit = new ConduitPacket(ConduitPacket.MessageType.REQ_CONTROLLER_LOOKUP);
            final NestedMessage nested = new NestedMessage();
            final DerivedCoinMessage coin = new DerivedCoinMessage();
            coin.setType((short) 3);
            coin.setWorld((short) networkId);
            coin.setDerivedCoin(new DerivedCoin(getControllerPayload()));
            nested.setBody(coin);
            conduit.setMessage(nested);
        } else {
            conduit = null;
        }

        return conduit;
    }

    /**
     * Process the listing response packet.
     * @param datagram UDP packet.
     */
    private IotResult handleLookupPacket(final DatagramPacket datagram) {
        processLookupResponse(datagram);
        // once both lists have arrived, restore the regular lookup interval
        if ((pendingRequests & 0x03) == 0) {
            resetLookupTimer();
            IotLog.logDebug("IotDevice", String.format("Listings lookup response received [device=%s].", this));
        }
        return IotResult.SUCCESS;
    }

    /**
     * Process the listing response packet for sub-classes or testing.
     * @param datagram UDP packet.
     */
    IotResult processLookupResponse(final DatagramPacket datagram) {
        final ConduitPacket.LookupResult lookupResult =
                ConduitPacket.parse(ConduitPacket.MessageType.RESP_LOOKUP_ACK, datagram);

        if (lookupResult == null) {
            errors.report("IotDevice", IotResult.DEVICE_LOOKUP_UNPACK_FAILED, "Failed to unpack lookup packet.");
            return IotResult.DEVICE_LOOKUP_UNPACK_FAILED;
        }

        // process the lookup result payload and update lists
        if (lookupResult.getType() == ServerList.ServerListType.DIRECTORY) {
            final DirectoryList temp = (DirectoryList)lookupResult.getEntries();
            // reject empty or oversized lists
            if (temp == null || temp.size() == 0 || temp.size() > IotCore.getSharedConfig().retryLimit) {
                errors.report("IotDevice", IotResult.DEVICE_LOOKUP_INVALID_DIR_LIST, "Directory list invalid.");
                return IotResult.INVALID;
            }
            directories = onDirectoriesResolved(temp);
            pendingRequests &= ~0x01;
        } else if (lookupResult.getType() == ServerList.ServerListType.NODE) {
            final NodeList temp = (NodeList)lookupResult.getEntries();
            // reject empty or oversized lists
            if (temp == null || temp.size() == 0 || temp.size() > IotCore.getSharedConfig().retryLimit) {
                errors.report("IotDevice", IotResult.DEVICE_LOOKUP_INVALID_NODE_LIST, "Node list invalid.");
                return IotResult.INVALID;
            }
            nodes.clear();
            nodes.addAll(onNodesResolved(temp));
            pendingRequests &= ~0x02;
        }

        return IotResult.SUCCESS;
    }

    /** Notify client that the iOT Core device is now ready. */
    private void notifyReady() {
        state.setValue((byte) 4);
        // give client a notification of the device ready
        for (ReadyListener listener : listeners) {
            listener.onReady();
        }
        if (IotCore.getSharedConfig().encoder != null) {
            IotCore.getSharedConfig().encoder.execute(new Runnable() {
                @Override
                public void run() {
                    readyListener.onReady();
                }
            });
        } else {
            readyListener.onReady();
        }
    }

    /** Resolves the received nodes. Notifies readiness once both lists are loaded. */
    private NodeList onNodesResolved(final NodeList nodeList) {
        if (nodeList != null && nodeList.size() > 0) {
            state.mergeFlags((byte) 2);
        }
        NodeList result = resolveNodesInternal(nodeList);

        if (state.getValue() == 3) {
            notifyReady();
        }

        return result;
    }

    /** Resolves the received directories. Notifies readiness once both lists are loaded. */
    private DirectoryList onDirectoriesResolved(DirectoryList value) {
        if (value != null && value.size() > 0) {
            state.mergeFlags((byte) 1);
        }
        DirectoryList result = resolveDirectoriesInternal(value);

        if (state.getValue() == 3) {
            notifyReady();
        }

        return result;
    }

    /**
     * Routes the incoming packet to the correct connection amongst this device's current active connection(s).
     * @param datagram Incoming datagram.
     * @return true if the packet was routed to a connection.
     */
    private boolean routePacket(final DatagramPacket datagram) {
        IotConnection receiver = null;

        // Find the matching connection
        for (IotConnection connection : connections) {
            if (connection.matchesEndpoint(datagram)) {
                receiver = connection;
                break;
            }
        }

        // Validate we found a proper connection to route the incoming packet
        if (receiver == null) {
            IotLog.logError("IotDevice", String.format("Unable to find IotConnection for the incoming packet! [device=%s]", this));
            return false;
        }

        IotLog.logVerbose(
                "IotDevice",
                String.format("Routing received data to connection [device=%s][connection=%s]", this, receiver)
        );
        receiver.receiveDatagram(datagram);

        return true;
    }

    /** Query whether the lookup timer runs at the regular lookup interval. */
    private boolean isLookupScheduled() { return lookupTimer.getInterval() == IotCore.getSharedConfig().lifetimeMillis; }
    /** Query whether the device is in a timed out lookup refresh state. */
    private boolean isLookupTimedOut() { return lookupTimer.getInterval() != IotCore.getSharedConfig().lifetimeMillis; }
    /** Restores the regular lookup interval. */
    private void resetLookupTimer() {
        lookupTimer.setInterval(IotCore.getSharedConfig().lifetimeMillis);
    }

    /** Sets the timeout interval for a pending lookup response. */
    private void setLongLookupTimer() {
        lookupTimer.setInterval(100000L);
    }

    /** Override to customize a lookup request packet with  device specific controller values. */
    abstract byte[] getControllerPayload();
    /** Override to customize a lookup request packet with device specific accessory values. */
    abstract byte[] getAccessoryPayload();

    /** The callback for the lookup expirations. */
    class LookupTimerCallback implements TimerCallback {
        @Override
        public void onTick(long elapsed) {
            onLookupTick(elapsed);
        }
    }

}
//endregion
