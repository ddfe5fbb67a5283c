/*
 * Splits outbound messages into 512-byte chunks and reassembles inbound ones over the inherited
 * conduit, with each side confirming chunks by returning a 64-bit mask of what it holds. A
 * LookupTimer ticking every 250 ms drives the work: send() only queues, and each tick first lets
 * transmitNext send or resend chunks of the queue head, then lets checkRxTimeout emit paced acks
 * for a message being received. Incoming datagrams reach forwardData via onData; a header whose
 * sequence start is zero is an ack for handleAck, anything else is a chunk for receiveChunk. Peer
 * status events start the timer and mark the link connected, while disconnects and timeouts call
 * resetTransfers, which stops the timer and drops queued and partial messages.
 */
package com.cyritro.iot;

import com.cyritro.iot.message.MessageBuffer;
import com.cyritro.iot.message.ConduitMessage;
import com.cyritro.iot.message.ConduitPacket;
import com.cyritro.iot.message.SequenceHeader;
import com.cyritro.iot.protocol.BinaryData;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.ShortCounter;
import com.cyritro.iot.util.UnsignedByte;

import java.net.DatagramPacket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

/**
 * Low-level IoT messenger.
 */
public final class Messenger extends Conduit {

    /**
     * Callbacks raised by the messenger: onReady when the peer becomes present, onTimeout after a
     * transfer timeout or when a connected peer disappears, onLost when the conduit disconnects,
     * onSend with each fully reassembled inbound message, and onEvent after every peer status
     * event.
     */
    public interface Listener {

        IotResult onReady();

        void onTimeout();

        void onLost();

        IotResult onSend(MessageBuffer buffer);

        void onEvent(int event);
    }

    private static final String      MESSENGER_TAG        = "IotMessenger";
    private static final int         MESSENGER_MAX_BUFFER_SIZE = 32768;
    /**
     * Payload bytes per chunk; a message of n bytes is split into n / 512 + 1 chunks, so 1024
     * bytes gives 3 chunks, the last one empty.
     */
    private static final int         CHUNK_SIZE           = 512;
    /**
     * Timer period; the timeouts below are reached by adding this to counters on each tick, so
     * 10000 ms is 40 ticks and 2000 ms is 8 ticks.
     */
    private static final int         TICK_MILLIS          = 250;
    private static final int         TX_ACK_TIMEOUT       = 10000;
    private static final int         RX_ACK_TIMEOUT       = 10000;
    private static final int         TX_CHUNK_TIMEOUT     = 2000;

    private Listener listener;

    /**
     * Sequence start of the outbound message; kept between 1 and 190 so it is never 0, which marks
     * an ack.
     */
    private UnsignedByte            txHeader = new UnsignedByte();
    /**
     * Milliseconds since the last burst of chunks; reaching TX_CHUNK_TIMEOUT makes the transmitter
     * resend unacknowledged chunks.
     */
    private ShortCounter                 txChunks = new ShortCounter();
    /**
     * Milliseconds without any ack while transmitting; reaching TX_ACK_TIMEOUT abandons all
     * transfers.
     */
    private ShortCounter                txAckTimer = new ShortCounter();
    private Deque<MessageBuffer>       sendQueue;
    private UnsignedByte            rxHeader = new UnsignedByte();
    /**
     * Milliseconds since the last chunk arrived; it both paces outgoing acks and ends the receive
     * at RX_ACK_TIMEOUT.
     */
    private ShortCounter             rxAckTimer = new ShortCounter();
    /**
     * Sequence start of the last fully received message, compared against incoming chunk numbers
     * to answer resends with a re-ack.
     */
    private UnsignedByte           rxSequence = new UnsignedByte();
    private UnsignedByte              ackSequence = new UnsignedByte();
    private MessageBuffer                       rxMessage;
    private LookupTimer                  timer;
    private boolean                  receiving, transmitting;
    private boolean                  connected;
    /**
     * Bit n set means chunk n is held (rxMask) or confirmed by the peer (txMask); both are -1
     * while idle.
     */
    private long                     rxMask, txMask;

    public Messenger(IotDevice iotDevice, BinaryData device) {
        super(iotDevice, device);
        initState();
    }

    private void initState() {
        // Each tick runs transmitNext then checkRxTimeout; the timer stays stopped until a
        // PEER_PRESENT event, since resetTransfers below stops it.
        timer = new LookupTimer(new TimerCallback() {
            @Override
            public void onTick(long millis) {
                Messenger.this.onConnectionTimeout(millis);
            }
        });
        rxMessage = null;
        sendQueue = new ArrayDeque<>(6);
        // resetTransfers uses timer and sendQueue, so both must exist before this call.
        resetTransfers();
        connected = false;
        IotLog.logVerbose(MESSENGER_TAG, "Messenger initialized.");
    }

    public final IotResult send(final MessageBuffer buffer) {
        IotResult result;
        // Checks run in this order, so a null buffer is reported before connection state; an
        // accepted buffer is only queued, and its chunks go out on a later timer tick once it is
        // at the head.
        if (buffer == null) {
            IotCore.getInstance().report(MESSENGER_TAG, IotResult.MESSENGER_SEND_MSG_NULL,"Unable to send message, as the buffer is null.");
            result = IotResult.MESSENGER_SEND_MSG_NULL;
        } else if (!isConnected()) {
            IotCore.getInstance().report(MESSENGER_TAG, IotResult.MESSENGER_SEND_NOT_CONNECTED, "Can't send, as the messenger is not connected.");
            result = IotResult.MESSENGER_SEND_NOT_CONNECTED;
        } else if (buffer.getSize() > MESSENGER_MAX_BUFFER_SIZE) {
            IotCore.getInstance().report(MESSENGER_TAG, IotResult.MESSENGER_SEND_PACKET_TOO_LARGE, "Given buffer is too large.");
            result = IotResult.MESSENGER_SEND_PACKET_TOO_LARGE;
        } else if (sendQueue.size() >= 6) {
            IotCore.getInstance().report(MESSENGER_TAG, IotResult.MESSENGER_SEND_QUEUE_FULL, "Not sending, as the queue is full.");
            result = IotResult.MESSENGER_SEND_QUEUE_FULL;
        } else {
            sendQueue.addLast(buffer);
            IotLog.logVerbose(MESSENGER_TAG, String.format("Sending message of size %d bytes.", buffer.getSize()));
            result = IotResult.SUCCESS;
        }
        return result;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Closes the conduit through the inherited close().
     */
    public final void isRetryWindow() {
        close();
    }

    /**
     * Conduit callbacks are routed to private handlers: opening resets transfer state,
     * disconnection tears down, peer status goes to onControlEvent and datagrams to forwardData.
     */
    @Override
    final void onOpened() {
        onReset();
    }

    @Override
    final void onDisconnected() {
        onConnectionLost();
    }

    @Override
    final void onPeerStatus(int event) {
        onControlEvent(event);
    }

    @Override
    final void onData(DatagramPacket data) {
        forwardData(data);
    }

    /**
     * Checks whether all chunks of the message being received have arrived.
     *
     * @return True if all chunks received, otherwise false.
     */
    final boolean resetAll() {
        // From 64 chunks on, every bit of the mask is a chunk; a shift by 64 would give 0.
        int chunkCount = rxMessage.getBytes().length / CHUNK_SIZE + 1;
        // Example: a 700-byte message has 2 chunks, so compare is 0b11 and the receive is complete
        // once bits 0 and 1 are set.
        long compare = chunkCount >= 64 ? -1L : (1L << chunkCount) - 1L;
        return rxMask == compare;
    }

    /**
     * Called when, from the receiving device side, all chunks of a sequence have been received.
     */
    final void onRxComplete(int chunkCount) {
        // The reassembled buffer goes to the listener's onSend; the sequence start is then kept in
        // rxSequence and receiving is cleared, so later acks carry a mask of -1.
        if (listener != null) {
            listener.onSend(rxMessage);
        }
        rxSequence.setValue(rxHeader.getValue());
        rxMessage = null;
        receiving = false;
    }

    /**
     * Whether the header has a sequence start of zero, which marks an acknowledgement.
     */
    final boolean isChunked(SequenceHeader header) {
        return header.getSequenceStart() == 0;
    }

    /**
     * Called on each timer tick; drives transmission and the receiver's acknowledgements.
     */
    private void onConnectionTimeout(long milliseconds) {
        // Transmission runs before the receive check, so one tick can both resend chunks and emit
        // an ack.
        transmitNext();
        checkRxTimeout();
    }

    /**
     * Check a timeout when receiving chunks.
     */
    private void checkRxTimeout() {
        if (this.receiving && rxMessage != null) {
            // Every arriving chunk resets rxAckTimer, so this only grows while the sender is
            // silent.
            rxAckTimer.add(TICK_MILLIS);
            if (rxAckTimer.getValue() >= RX_ACK_TIMEOUT) {
                IotLog.logVerbose(MESSENGER_TAG, "Receiver: out: timeout, resetting.");
                resetTransfers();
                timer.start();
                if (listener != null) {
                    listener.onTimeout();
                    return;
                }
            }
            // Acks are spaced further apart the longer no chunk arrives: every tick below 1000 ms
            // of silence, every 2nd tick below 2000 ms, every 4th below 4000 ms and every 8th
            // until the 10000 ms timeout; ackSequence is restored after each ack sent.
            ackSequence.increment();
            if (rxAckTimer.getValue() < RX_ACK_TIMEOUT / 10) {
                if (ackSequence.getValue() >= 1) {
                    ackSequence.restore();
                    sendAck();
                }
            } else if (rxAckTimer.getValue() < RX_ACK_TIMEOUT / 5) {
                if (ackSequence.getValue() >= 2) {
                    ackSequence.restore();
                    sendAck();
                }
            } else if (rxAckTimer.getValue() < RX_ACK_TIMEOUT / 2.5) {
                if (ackSequence.getValue() >= 4) {
                    ackSequence.restore();
                    sendAck();
                }
            } else if (rxAckTimer.getValue() < RX_ACK_TIMEOUT) {
                if (ackSequence.getValue() >= 8) {
                    ackSequence.restore();
                    sendAck();
                }
            }
        }
    }

    /**
     * Handles receiving a chunk (on the receiving side.)
     *
     * @param packet The chunk received.
     */
    private void receiveChunk(PacketData packet) {
        int messageSize = packet.header.getMessageSize();
        // A chunk whose number equals the last completed sequence start is acked again instead of
        // stored; when no other message is in progress the ack mask is -1, which completes the
        // sender's txMask.
        if (rxSequence.getValue() == packet.header.getCurrentChunk()) {
            IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: received chunk from previous sequence %d, re-ack'ing.", packet.header.getCurrentChunk()));
            sendAck();
        } else {
            if (!receiving) {
                // A new message starts only when none is in progress: sizes outside 0..32768 are
                // dropped without an ack, otherwise the buffer is sized from the header, rxMask
                // cleared and the sequence start recorded in rxHeader.
                if (messageSize < 0 || messageSize > MESSENGER_MAX_BUFFER_SIZE) {
                    IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: message size %d out of range, ignoring.", messageSize));
                    return;
                }
                if (rxMessage != null) {
                    IotLog.logVerbose(MESSENGER_TAG, "Receiver: in: message already allocated, freeing, continuing.");
                    rxMessage = null;
                }

                //  We allocate the host buffer directly so we can receive directly into it.
                rxMessage = new MessageBuffer(messageSize);
                IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: preparing to receive %d byte message.", messageSize));
                rxMask = 0;
                rxHeader.setValue(packet.header.getSequenceStart());
                receiving = true;
            }

            rxAckTimer.restore();

            // The chunk index is its number minus the sequence start, e.g. start 40 and chunk 42
            // give index 2, bit 0b100 and byte offset 1024.
            byte currentChunk   = (byte)(packet.header.getCurrentChunk() - packet.header.getSequenceStart());
            long recalibrate = 1L << currentChunk;

            IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: sequence_start=%d, current_chunk=%d, mask=%d", packet.header.getSequenceStart(), packet.header.getCurrentChunk(), rxMask));

            // A set bit means this chunk was already stored, so a resent copy is ignored;
            // rxAckTimer was still reset above.
            if ((rxMask & recalibrate) == 0) {
                IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: received chunk, %d of %d.", currentChunk + 1, messageSize / CHUNK_SIZE + 1));
                byte[] bytes = rxMessage.getBytes();
                int offset = currentChunk * CHUNK_SIZE;
                // The copy is clamped to the buffer end, so the short or empty last chunk fits and
                // a longer payload is truncated.
                System.arraycopy(packet.payload, 0, bytes, offset, Math.min(packet.payload.length, bytes.length - offset));
                rxMask |= recalibrate;

                //  Have we received all the chunks?
                if (this.resetAll()) {
                    IotLog.logVerbose(MESSENGER_TAG, "Receiver: in: full message received.");
                    // The ack is sent before onRxComplete clears receiving, so it carries the full
                    // rxMask for this sequence.
                    sendAck();
                    this.onRxComplete(messageSize / CHUNK_SIZE + 1);
                }
            } else {
                IotLog.logVerbose(MESSENGER_TAG, String.format("Receiver: in: received duplicate chunk, %d of %d in sequence %d, ignoring.", (currentChunk + 1), (messageSize / CHUNK_SIZE + 1), packet.header.getCurrentChunk()));
            }
        }
    }

    /**
     * Send an ACK when receiving chunks. This is done by responding with a 'ONEWAY_CONTROLLER_CHUNK' message
     * whose payload is the mask of received chunks.
     */
    private void sendAck() {
        ConduitPacket wrapper = new ConduitPacket(ConduitPacket.MessageType.ONEWAY_CONTROLLER_CHUNK);
        ConduitMessage message    = new ConduitMessage();
        // Sequence start 0 marks this packet as an ack; its chunk field carries the sequence start
        // being confirmed, which handleAck compares with txHeader.
        message.getChunkHeader().setSequenceStart((short)0);
        message.getChunkHeader().setCurrentChunk(rxHeader.getValue());
        // When not receiving, the mask is all ones, telling the sender every chunk is held; the
        // bytes are reversed here and reversed back in handleAck.
        long rem = receiving ? rxMask : -1;
        message.setData(ByteUtils.reverse(ByteUtils.longToBytes(rem)));
        wrapper.setMessage(message);
        IotLog.logVerbose(MESSENGER_TAG, "Receiver: out: Sending ack for sequence: " + rxHeader.getValue() + " with mask: " + rem);

        sendData(wrapper);
    }

    public void scheduleRetry() {
        // Sends only when hasCcid() holds; the fixed two-byte payload goes out directly and leaves
        // all transfer state alone.
        if (hasCcid()) {
            UnsignedByte header = new UnsignedByte((short) 1);
            ConduitPacket wrapper = new ConduitPacket(ConduitPacket.MessageType.ONEWAY_CONTROLLER_CHUNK);
            ConduitMessage message = new ConduitMessage(header, (short) 0, 2);
            message.setData(new byte[]{3, 0});
            wrapper.setMessage(message);
            sendData(wrapper);
        }
    }

    private void transmitNext() {
        // A new message first gets a fresh sequence number; a message in flight instead passes
        // through waitForAck, which returns true to skip this tick.
        if (!sendQueue.isEmpty()) {
            if (!transmitting) {
                resetTransmitter();
            } else {
                if (waitForAck()) {
                    return;
                }
            }

            final MessageBuffer buffer = sendQueue.peek();
            final int length = buffer.getBytes().length;

            int chunkCount = length / CHUNK_SIZE + 1;

            if (!transmitting) {
                // Bits of chunks still owed are 0 and all higher bits 1, so 3 chunks give
                // ...11111000 and the mask reaches -1 exactly when the peer confirms bits 0 to 2.
                txMask = chunkCount >= 64 ? 0L : -1L << (long)chunkCount;
                transmitting = true;
            }
            transmitChunks(chunkCount, length, buffer);
        }
    }

    private void resetTransmitter() {
        // Sequence numbers advance per message and wrap from 191 back to 1, never reaching 0,
        // which would make chunks look like acks.
        txHeader.increment();
        if (txHeader.getValue() >= 191) {
            txHeader.setValue((short)1);
        }

        //  Prepare for sequence.
        txAckTimer.restore();
        txChunks.restore();
    }

    private boolean waitForAck() {
        boolean b = true;
        txAckTimer.add(TICK_MILLIS);
        // After 10000 ms without any ack the messenger resets, dropping the whole queue, and the
        // timer restarts; returning true skips sending on this tick.
        if (txAckTimer.getValue() >= TX_ACK_TIMEOUT) {
            IotLog.logVerbose(MESSENGER_TAG, "Transmitter: out: Receiver timeout, resetting.");
            resetTransfers();
            timer.start();
            if (listener != null) {
                listener.onTimeout();
            }
        } else {
            // Otherwise chunks are resent every 2000 ms: returning false lets transmitNext call
            // transmitChunks, which restores txChunks.
            txChunks.add(TICK_MILLIS);
            if (txChunks.getValue() >= TX_CHUNK_TIMEOUT) {
                b = false;
            }
        }
        return b;
    }

    private void transmitChunks(int chunkCount, int length, MessageBuffer buffer) {
        long mask = 1;
        for (short i = 0; i < chunkCount; ++i) {
            // Only chunks whose bit is still 0 in txMask are sent, so resends cover just what the
            // peer has not confirmed.
            if ((txMask & mask) != mask) {
                ConduitPacket wrapper = buildChunk(isController(), txHeader, chunkCount, i, length, buffer);
                IotLog.logVerbose(MESSENGER_TAG, String.format("Transmitter: out: sending chunk %d of %d.", (i + 1), chunkCount));
                IotLog.logVerbose(MESSENGER_TAG, String.format("Transmitter: out: sequence_start=%d, chunk_number=%d, message_size=%d.", txHeader.getValue(), txHeader.getValue() + i, length));
                sendData(wrapper);
            }
            mask <<= 1;
        }
        txChunks.restore();
    }

    private void resetTransfers() {
        // Stops the timer and discards queued and partial messages; callers that keep the link
        // alive start the timer again afterwards.
        timer.setInterval(TICK_MILLIS);
        timer.stop();
        sendQueue.clear();
        rxMessage = null;
        receiving = false;
        transmitting = false;
        txChunks.restore();
        rxHeader.restore();
        rxAckTimer.restore();
        // All-ones masks mean nothing is owed or missing while idle.
        txMask = -1L;
        rxMask = -1L;
        ackSequence.restore();
        // nextInt(255) gives 0..254, and % 128 + 1 maps it to 1..128, so the starting sequence is
        // never 0.
        txHeader.setValue((short)new Random().nextInt(255));
        txHeader.setValue((short)(txHeader.getValue() % 128 + 1));
    }

    private IotResult forwardData(DatagramPacket packet) {
        PacketData data = new PacketData();
        // The first four bytes form the sequence header; for an ack the payload starts at byte 2
        // and handleAck reads its first 8 bytes as the mask, while a chunk's payload is everything
        // after the header.
        data.header = new SequenceHeader(Arrays.copyOfRange(packet.getData(), 0, 4));
        if (isChunked(data.header)) {
            data.payload = Arrays.copyOfRange(packet.getData(), 2, packet.getLength());
            data.length = packet.getLength() - 4 + 2;
            handleAck(data);
        } else {
            data.payload = Arrays.copyOfRange(packet.getData(), 4, packet.getLength());
            data.length = packet.getLength() - 4;
            this.receiveChunk(data);
        }
        return IotResult.SUCCESS;
    }

    private void handleAck(PacketData packet) {
        if (!transmitting) {
            IotLog.logVerbose(MESSENGER_TAG, "Transmitter: in: not transmitting, ignoring.");
        } else {
            // Any ack while transmitting resets the ack timeout, even one for another sequence.
            txAckTimer.restore();
            if (packet.header.getCurrentChunk() != txHeader.getValue()) {
                IotLog.logVerbose(MESSENGER_TAG, "Transmitter: in: Out of sequence chunk, ignoring.");
            } else {
                long mask = ByteUtils.bytesToLong(ByteUtils.reverse(Arrays.copyOfRange(packet.payload, 0, 8)));
                // Masks are ORed, so a lost or late ack never clears a bit already confirmed.
                txMask |= mask;
                IotLog.logVerbose(MESSENGER_TAG, String.format("Transmitter: in: ACK remote mask=%16X.", mask));
                // Once every bit is set the message leaves the queue; the next tick starts the
                // following one with a new sequence number.
                if (txMask == -1) {
                    IotLog.logVerbose(MESSENGER_TAG, "Transmitter: in: transmission complete.");
                    sendQueue.pop();
                    transmitting = false;
                } else {
                    IotLog.logVerbose(MESSENGER_TAG, String.format("Transmitter: in: remote mask=%16X.", mask));
                    IotLog.logVerbose(MESSENGER_TAG, String.format("Transmitter: in: local mask=%16X.", txMask));
                }
            }
        }
    }

    private void onControlEvent(int event) {
        PeerStatus events = PeerStatus.fromCode(event);
        switch (events) {
            case PEER_PRESENT:
                IotLog.logVerbose(MESSENGER_TAG, String.format("Peer present. [event=%d]", event));
                timer.start();
                connected = true;
                if (listener != null) {
                    listener.onReady();
                }
                break;

            // SERVER_DISCONNECT only adds a log line and falls through to the peer-loss handling.
            case SERVER_DISCONNECT:
                IotLog.logVerbose(MESSENGER_TAG, String.format("Disconnected from node server... [event=%d]", event));
            case PEER_DISCONNECT:
            case PEER_NOT_PRESENT:
                // The reset runs only on a transition from connected, so repeated loss events do
                // not raise onTimeout again.
                if (connected) {
                    IotLog.logVerbose(MESSENGER_TAG, String.format("Peer not present, resetting messenger. [event=%d]", event));
                    connected = false;
                    resetTransfers();
                    if (listener != null) {
                        listener.onTimeout();
                    }
                }
                break;

            default:
                IotLog.logVerbose(MESSENGER_TAG, String.format("Unknown control event received. [event=%d]", event));
                break;
        }

        // onEvent is raised for every event, unknown ones included, after the state change above.
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    private void onConnectionLost() {
        IotLog.logWarning(MESSENGER_TAG, "Connection lost, tearing down messenger.");
        // Runs on every disconnect whatever the prior connected state, leaving the timer stopped
        // until the next PEER_PRESENT.
        this.resetTransfers();
        connected = false;
        if (listener != null) {
            listener.onLost();
        }
    }

    private IotResult onReset() {
        this.resetTransfers();
        return IotResult.SUCCESS;
    }


    private static class PacketData {
        SequenceHeader header;
        byte[]               payload;
        int                    length;
    }

    /**
     * Creates a chunk of data
     */
    private static ConduitPacket buildChunk(boolean isController, UnsignedByte header, int chunkCount, short i, int bufferSize, MessageBuffer buffer) {
        ConduitPacket.MessageType flags;

        if (isController) {
            flags = ConduitPacket.MessageType.ONEWAY_CONTROLLER_CHUNK;
        } else {
            flags = ConduitPacket.MessageType.ONEWAY_ACCESSORY_CHUNK;
        }

        //  Generate the chunk header.
        ConduitPacket wrapper = new ConduitPacket(flags);
        // The message carries the shared sequence start, this chunk's index and the total size,
        // which the receiver uses to allocate the buffer and place chunks.
        ConduitMessage message    = new ConduitMessage(header, i, bufferSize);

        //  Resolve buffer slice.
        int sliceIndex = i * CHUNK_SIZE;
        // A single-chunk message sends the whole buffer; otherwise the slice ends at the next
        // 512-byte boundary or the buffer end, e.g. chunk 1 of 700 bytes covers bytes 512 to 700.
        int sliceLength = buffer.getSize();
        if (chunkCount != 1) {
            sliceLength = Math.min(sliceIndex + CHUNK_SIZE, sliceLength);
        }

        //  Assign buffer slice.
        message.setData(Arrays.copyOfRange(buffer.getBytes(), sliceIndex, sliceLength));


        wrapper.setMessage(message);

        return wrapper;
    }
}
