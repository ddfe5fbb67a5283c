package com.cyritro.iot;

import com.cyritro.iot.message.ConduitPacket;
import com.cyritro.iot.protocol.AeadKey;
import com.cyritro.iot.protocol.BinaryData;
import com.cyritro.iot.protocol.Crypto;
import com.cyritro.iot.protocol.PrivateKey2;
import com.cyritro.iot.protocol.PublicKey2;
import com.cyritro.iot.util.UnsignedByte;

import java.net.DatagramPacket;

/**
 * Class that represents an iOT encrypted communication channel between the iOT devices.
 * <p> The class manages the lower level details of the P2P iOT protocol:
 * <ul>
 * <li>Maintaining and using the symmetric encryption keys.</li>
 * <li>Matching incoming datagrams against the connection endpoint.</li>
 * </ul>
 */
public class IotConnection
{
    interface Listener {
        /** Called when the connection is reset. */
        void onConnected();
        /** Notifies when connection received a packet. */
        void onPacket(DatagramPacket datagram);
    }

    private final IotDevice device;
    private volatile NodeList session;
    private Listener listener;
    private PublicKey2 encryptor;
    private PrivateKey2 decryptor;
    private AeadKey cipherState;
    private BinaryData cipherContext;
    private HostAddress endpoint;
    UnsignedByte hostInfo;

    /** Construct a connection with an iOT device. */
    public IotConnection(IotDevice pDevice) {
        device = pDevice;
        if (!device.isReady()) {
            device.addListener(new IotDevice.ReadyListener() {
                @Override
                public void onReady() {
                    device.attachConnection(IotConnection.this);
                }
            });
        } else {
            device.bindConnection(this);
        }
    }

    /** Construct a connection with an iOT device and a cipher context. */
    public IotConnection(IotDevice pDevice, BinaryData pCipherContext) {
        device = pDevice;
        cipherContext = pCipherContext;
        if (!device.isReady()) {
            device.addListener(new IotDevice.ReadyListener() {
                @Override
                public void onReady() {
                    device.attachConnection(IotConnection.this);
                }
            });
        } else {
            device.bindConnection(this);
        }
    }

    /** Set the listener for this connection. */
    public void setListener(Listener pListener) { listener = pListener; }
    /** Get the session node list */
    public synchronized NodeList getSession() { return session; }
    /** Set the session node list */
    public void setSession(NodeList pSession) { session = pSession; }
    /** Set the encryptor key */
    public void setEncryptor(PublicKey2 value) { encryptor = value; }
    /** Set the decryptor key */
    public void setDecryptor(PrivateKey2 value) { decryptor = value; }
    /** Get the endpoint host address */
    public HostAddress getEndpoint() { return endpoint; }
    /** Get the cipher context */
    public BinaryData getCipherContext() { return cipherContext; }

    /**
     * Initialize the connection for a specific host node (in the node list) and endpoint.
     * @param node Connected host node.
     * @param ipAddr IP address of the connected endpoint.
     */
    public void connect(final Node node, final HostAddress ipAddr) {
        if (ipAddr != null) endpoint = ipAddr;
        hostInfo = node.getIndex();

        if (cipherState == null)
            cipherState = new AeadKey(Crypto.sharedSecret(decryptor, node.getKey()));
        else
            cipherState.setKey(Crypto.sharedSecret(decryptor, node.getKey()));
    }

    /** Reset the endpoint and symmetric encryption key. */
    public void reset() {
        endpoint = null;
        cipherState = null;
        notifyConnected();
    }

    /** The device associated with this iOT Core device. */
    IotDevice getDevice() { return device; }

    /** Notifies the listener that the connection was reset. */
    void notifyConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Decrypts an incoming datagram and passes it to the listener.
     * @param datagram The raw datagram received by underlying physical layer.
     */
    public void receiveDatagram(final DatagramPacket datagram) {
        final byte[] ctx;

        // decrypt the payload
        ctx = Crypto.decryptPacket(cipherState, datagram);
        if (ctx == null || ctx.length <= 0)
        {
            IotLog.logError("IotConnection", String.format("Auth/decrypt datagram failed [connection=%s].", this));
            return;
        }

        // replace the contents with the payload contents
        datagram.setData(ctx);
        notifyReceived(datagram);
    }

    /**
     * Passes a received packet to the listener.
     */
    void notifyReceived(final DatagramPacket datagram) {
        if (listener != null) {
            listener.onPacket(datagram);
        }
    }

    /**
     * Sends a packet out on the peer to peer connection.
     * @param packet iOT Packet with serializable message.
     */
    public synchronized IotResult send(final ConduitPacket packet) {
        packet.setNodeAndPubkey(hostInfo.getValue(), (short) 0, new PublicKey2(encryptor.toBytes()));

        // encrypt the message
        byte[] msgData = packet.getMessage().toBytes();
        final byte[] ctx = Crypto.encryptMessage(cipherState, msgData);
        if (ctx == null || ctx.length == 0) {
            IotCore.getInstance().report(
                    "IotConnection",
                    IotResult.CONNECTION_ENCRYPTION_FAILED,
                    "Failed to encrypt data, or empty data."
            );

            return IotResult.ENCRYPT;
        }

        packet.setPayload(ctx);
        final DatagramPacket datagram = packet.toPacket(endpoint);
        final IotSocket socket = IotSocket.getInstance();

        // send the encrypted data
        socket.send(datagram, endpoint);
        IotLog.logVerbose("IotConnection",  "Sending " + packet.getMessage().toBytes().length + " bytes to " + endpoint.getSocketAddress().getAddress() + ":" + endpoint.getPort());
        return IotResult.SUCCESS;
    }

    /**
     * Determine if a datagram has a matching endpoint for this connection.
     * @param datagram The potentially matching datagram.
     * @return true if host and port matching this connection.
     */
    public boolean matchesEndpoint(final DatagramPacket datagram) {
        return endpoint != null
                && endpoint.getPort() == datagram.getPort()
                && endpoint.getSocketAddress().getAddress().equals(datagram.getAddress());
    }
}
