/*
 * Carries device traffic over an IoT Messenger conduit and drives its connect, retry and timeout
 * handling. initialize resolves the device UUID and conduit info, then builds the Messenger either
 * at once or when a newly started controller reports ready; canHandle then opens the conduit. When
 * the conduit reports ready, a GetIdCommand probe is sent and the first reply marks the transport
 * connected. Conduit timeouts during connection retry up to twice before the attempt is recorded
 * as failed, and onTimeout(long) enforces the probe-reply and connect deadlines.
 */
package com.cyritro.transport;

import com.cyritro.core.signal.GetIdCommand;
import com.cyritro.core.signal.Packet;
import com.cyritro.iot.Ccid;
import com.cyritro.iot.ConduitCallback;
import com.cyritro.iot.IotCore;
import com.cyritro.iot.IotDevice;
import com.cyritro.iot.IotResult;
import com.cyritro.iot.Messenger;
import com.cyritro.iot.message.MessageBuffer;
import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.units.Percent;

import java.nio.charset.Charset;
import java.util.UUID;

final class IotTransport extends BaseChannel {
    private final IotCore connectionFactory;
    private DeviceConnection device;
    private UUID deviceUuid;
    private ConduitCallback.Notification ccInfo;
    Messenger conduit;
    /**
     * Set while a retry closes and reopens the conduit, so the resulting loss reports no
     * disconnect and the next ready sends a fresh probe.
     */
    private boolean retrying;
    private ConnectAttemptHandler request;
    private int retryCount;
    /**
     * Start of the current connect attempt; -1 means no connect deadline is being tracked.
     */
    private long connectStartTime = -1;
    private long lastSendTime;
    /**
     * True between sending the probe and receiving its first reply; while it is set, the next
     * received buffer counts as that reply.
     */
    private boolean awaitingReply = false;

    public IotTransport(IotCore connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public final void initialize(DeviceConnection device) {
        this.device = device;
        deviceUuid = connectionFactory.findUuid(this.device.getIdentifier());
        ccInfo = connectionFactory.loadDevice(deviceUuid, this.device.getIdentifier());
        if (session().getController() == null) {
            DerivedCoin key = session().getIotCore().loadKey(deviceUuid, this.device.getIdentifier());
            session().startController(this.ccInfo.ccid.getPrefix(), key, new IotDevice.ReadyListener() {
                @Override
                public final void onReady() {
                    IotTransport.this.conduit = new Messenger(IotTransport.this.session().getController(), IotTransport.this.ccInfo.status);
                    IotTransport.this.conduit.setListener(new ConduitListener());
                }
            });
        } else {
            conduit = new Messenger(session().getController(), this.ccInfo.status);
            conduit.setListener(new ConduitListener());
        }
    }

    @Override
    public final boolean canHandle(ConnectAttemptHandler request) {
        connectStartTime = System.currentTimeMillis();
        this.request = request;
        if(ccInfo.ccid == null) log().error("IoTTransport", "CCID IS NULL! CCID IS NULL! WARN THE MONKEYS!");
        IotResult result = conduit.open(new Ccid(ccInfo.ccid.getBytes()));
        if(result != IotResult.SUCCESS) {
            log().error("IotTransport", "Failed to open conduit for IoT!");
            ConnectAttemptHandler.StateEntry state = new ConnectAttemptHandler.StateEntry(device, ConnectAttemptHandler.FailReason.NATIVE_CONNECTION_FAILED);
            session().recordState(request, state);
        } else {
            log().info("IotTransport", "Opened conduit for IoT successfully.");
        }
        return result == IotResult.SUCCESS;
    }

    @Override
    public void handle(ConnectAttemptHandler request) {
        this.request = request;
    }

    @Override
    public final void close() {
        if (this.device.hasState(ConnectionState.INITIALIZED)) {
            this.conduit.scheduleRetry();
        }
        this.conduit.close();
    }

    @Override
    public final void write(byte[] data) {
        MessageBuffer buffer = new MessageBuffer(data);
        IotResult result = this.conduit.send(buffer);
        if (result == IotResult.SUCCESS) {
            log().info("IotTransport", "Successfully sent " + data.length + " bytes over IoT.");
        } else {
            session().notifyError(ErrorCode.fromCode(result), "Failed to send " + data.length + " bytes over IoT.");
            log().error("IotTransport", "Failed to send " + data.length + " bytes over IoT. Got error " + result.name());
        }
    }

    private final class ConduitListener implements Messenger.Listener {
        @Override
        public final IotResult onReady() {
            // Probes only when the device is not yet connected or a retry is under way, and resets
            // the retry state first so later timeouts count from zero.
            if (!IotTransport.this.device.hasState(ConnectionState.CONNECTED) || IotTransport.this.retrying) {
                IotTransport.this.retryCount = 0;
                IotTransport.this.retrying = false;
                log().info("IoTTransport", String.format("Device %s reported connected state via IoT. Testing now...", IotTransport.this.device.getLabel()));
                this.probeConnection();
            }
            return IotResult.SUCCESS;
        }

        @Override
        public final void onLost() {
            log().warn("IoTTransport", String.format("IoT Conduit for device '%s' closed!", IotTransport.this.device.getLabel()));
            // During a retry the loss comes from the deliberate close, so no disconnect is
            // reported.
            if (!IotTransport.this.retrying) {
                IotTransport.this.notifyDisconnected();
            }
        }

        @Override
        public final void onTimeout() {
            log().info("IoTTransport", String.format("IoT conduit disconnected from device '%s'", IotTransport.this.device.getLabel()));
            if(IotTransport.this.device.hasState(ConnectionState.CONNECTING_OVERALL)) {
                // retryCount goes from 0 to 1 to 2 on the first two timeouts, each closing and
                // reopening through canHandle; the third timeout while connecting records
                // NATIVE_CONNECTION_FAILED, so there are three open attempts in total.
                if(IotTransport.this.retryCount >= 2) {
                    IotTransport.this.retrying = false;
                    ConnectAttemptHandler.StateEntry state = new ConnectAttemptHandler.StateEntry(IotTransport.this.device, ConnectAttemptHandler.FailReason.NATIVE_CONNECTION_FAILED);
                    IotTransport.this.session().recordState(IotTransport.this.request, state);
                } else {
                    IotTransport.this.retrying = true;
                    IotTransport.this.retryCount += 1;
                    IotTransport.this.close();
                    log().info("IoTTransport", "Connection failed, retrying now...");
                    IotTransport.this.canHandle(IotTransport.this.request);
                }
            } else {
                // Outside a connect attempt, a timeout just closes the conduit.
                IotTransport.this.close();
            }
        }

        @Override
        public final void onEvent(int eventCode) {
            log().info("IoTTransport", String.format("Received control event for device '%s': %d", IotTransport.this.device.getLabel(), eventCode));
        }

        @Override
        public final IotResult onSend(MessageBuffer buffer) {
            // The first buffer after a probe is taken as the reply, whatever its contents.
            if(awaitingReply) {
                onPairingResponse(buffer.getBytes());
            } else {
                log().info("IoTTransport", String.format("Received %d bytes from device '%s' via IoT conduit.", buffer.getSize(), IotTransport.this.device.getLabel()));
                String s = new String(buffer.getBytes(), Charset.forName("UTF-8"));
                // This exact empty 400 response counts as a remote error: it fails the connection
                // while connecting and closes the conduit otherwise.
                if(s.equals("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")) {
                    log().error("IoTTransport", "Got remote IoT Error! Disconnecting session.");
                    if(IotTransport.this.device.hasState(ConnectionState.CONNECTING_OVERALL)) {
                        IotTransport.this.device.failConnection(Packet.ErrorCode.PAIRING_ERROR);
                    } else {
                        IotTransport.this.close();
                    }
                } else {
                    IotTransport.this.handleData(buffer.getBytes());
                }
            }
            return IotResult.SUCCESS;
        }

        private void onPairingResponse(byte[] data) {
            // Clearing the flag first routes later buffers to handleData.
            awaitingReply = false;
            notifyConnected();
        }

        private void probeConnection() {
            // lastSendTime starts the response deadline that onTimeout(long) checks.
            lastSendTime = System.currentTimeMillis();
            awaitingReply = true;

            final GetIdCommand getId = new GetIdCommand();
            write(getId.encode(IotTransport.this.device));
        }
    }

    @Override
    public final TransportType getState() { return TransportType.IOT; }

    @Override
    public final int getPriority() {
        return 100;
    }

    @Override
    public final Percent getChannel() { return Percent.FULL; }

    @Override
    public final boolean isActive() { return false; }

    @Override
    void onTimeout(long timeStamp) {
        if(awaitingReply && lastSendTime + session().getPlatform().responseTimeout < timeStamp) {
            awaitingReply = false;
            close();
            ConnectAttemptHandler.StateEntry state = new ConnectAttemptHandler.StateEntry(device, ConnectAttemptHandler.FailReason.TIMED_OUT);
            session().recordState(request, state);
        }

        if(connectStartTime != -1) {
            if(device.hasState(ConnectionState.INITIALIZED)) {
                connectStartTime = -1;
                return;
            } else if(connectStartTime + session().getPlatform().connectTimeout <= timeStamp) {
                connectStartTime = -1;
                close();
                ConnectAttemptHandler.StateEntry state = new ConnectAttemptHandler.StateEntry(device, ConnectAttemptHandler.FailReason.TIMED_OUT);
                session().recordState(request, state);
                return;
            }
        }
    }

    private Logger log() { return session().getLogger(); }

    private DeviceManager session() {
        return device.getManager();
    }
}
