/*
 * Frames and encrypts outgoing data, and reassembles and decrypts incoming data, between a
 * BaseChannel and an upstream listener. open attaches a ReceiveListener to the channel, and
 * setSecret must run before traffic is encrypted; until keys exist, writes and reads pass through
 * unchanged. Outgoing payloads are cut into chunks of at most 1024 bytes. Each chunk is sent as a
 * two-byte length header followed by the AEAD output, and a counter per direction serves as the
 * nonce. Incoming bytes collect in inputBuffer until a whole chunk is present, are then decrypted
 * and forwarded to channelListener, and reset clears keys, counters and buffers.
 */
package com.cyritro.transport;

import android.util.Log;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.util.Arrays;

final class EncryptionLayer {
    private BaseChannel transport;
    private byte[] encryptKey;
    private byte[] decryptKey;
    /**
     * Incremented once per encrypted chunk and turned into that chunk's nonce, so each chunk of a
     * session gets a distinct value.
     */
    private long sendCounter = 0;
    /**
     * Advanced once per successfully decoded incoming frame and used as its nonce, mirroring the
     * sender's numbering.
     */
    private long receiveCounter = 0;
    /**
     * Holds one frame body (payload plus 16 trailing bytes) during decryption; frames whose body
     * would exceed its 2048 bytes are rejected.
     */
    private final byte[] scratch = new byte[2048];

    /**
     * Accumulates received bytes across onData calls until a whole frame is present.
     */
    private ResponseBuffer inputBuffer = new ResponseBuffer();
    private final BaseChannel.Listener channelListener;
    
    public EncryptionLayer(BaseChannel.Listener channelListener) {
        this.channelListener = channelListener;
    }

    public final void open(DeviceConnection connection, BaseChannel channel) {
        this.transport = channel;
        this.transport.attachListener(connection, new ReceiveListener());
    }
    
    /**
     * open must have run first, because a null secret closes the transport instead of leaving the
     * keys unset. Otherwise each 32-byte key is filled by its own fresh HKDF-SHA256 generator over
     * the secret.
     */
    public final void setSecret(byte[] secret) {
        if (secret == null) {
            Log.e("GoIPEncryptionLayer", "Received null secret! Disconnecting.");
            this.transport.close();
        } else {
            byte[] encryptKeyBytes = new byte[32];
            byte[] salt = new byte[0];
            HKDFBytesGenerator hWorker;
            hWorker = new HKDFBytesGenerator(new SHA256Digest());
            hWorker.init(new HKDFParameters(secret, salt, new byte[0]));
            hWorker.generateBytes(encryptKeyBytes, 0, encryptKeyBytes.length);
            this.encryptKey = encryptKeyBytes;
            byte[] decryptKeyBytes = new byte[32];
            hWorker = new HKDFBytesGenerator(new SHA256Digest());
            hWorker.init(new HKDFParameters(secret, salt, new byte[0]));
            hWorker.generateBytes(decryptKeyBytes, 0, decryptKeyBytes.length);
            this.decryptKey = decryptKeyBytes;
        }
    }

    /**
     * Clears the keys, the counters and any buffered input.
     */
    public final void reset() {
        encryptKey = null;
        decryptKey = null;
        sendCounter = 0;
        receiveCounter = 0;
        inputBuffer.clear();
        // The scratch buffer last held a frame body during decryption, so it is zeroed as well.
        Arrays.fill(scratch, (byte)0);
    }
    
    /**
     * Splits data into 1024-byte pieces, encrypts each separately and writes all frames in one
     * transport write. For 2500 bytes the loop emits 1024 and 1024, then the remainder of 452;
     * exactly 1024 bytes take the else branch as a single chunk. Each encrypt call advances
     * sendCounter, so the pieces are numbered in send order.
     */
    public final void encryptAndSend(byte[] data) {
        ResponseBuffer out = new ResponseBuffer();
        if (data.length > 1024) {
            byte[] unsent = data.clone();
            while (true) {
                if (unsent.length <= 1024) {
                    break;
                }
                byte[] chunk = Arrays.copyOfRange(unsent, 0, 1024);
                byte[] encChunk = encrypt(chunk);
                out.append(encChunk);

                unsent = Arrays.copyOfRange(unsent, 1024, unsent.length);
            }

            if (unsent.length > 0) {
                byte[] encChunk = encrypt(unsent);
                out.append(encChunk);
            }
        } else {
            byte[] encData = encrypt(data);
            out.append(encData);
        }
        transport.write(out.toArray());
    }
    
    /**
     * Builds one frame: the payload length cast to short with its bytes reversed, followed by the
     * AEAD output. The byte-reversed sendCounter is the nonce and is advanced before encryption,
     * and the length bytes go to encryptAead as its last argument. Calls from encryptAndSend pass
     * at most 1024 bytes, well inside short range. With a key, null or empty input yields an empty
     * array and uses no counter value; without a key the input is returned as is, possibly null.
     */
    public final byte[] encrypt(byte[] bytes) {
        // if we do not have a key, simply pass through without encryption
        if (encryptKey != null && encryptKey.length != 0) {
            if (bytes != null && bytes.length != 0) {
                byte[] nonce = ByteUtils.longToBytes(sendCounter);
                ByteUtils.reverseBytes(nonce);
                ++sendCounter;
                byte[] length = ByteUtils.shortToBytes((short)bytes.length);
                ByteUtils.reverseBytes(length);

                byte[] dataWithCrc = CryptoUtils.encryptAead(encryptKey, bytes, nonce, length);
                byte[] output = new byte[length.length + dataWithCrc.length];
                ByteUtils.copyBytes(output, length, length.length);
                ByteUtils.copyBytesOffset(output, dataWithCrc, dataWithCrc.length, length.length, 0);
                return output;
            } else {
                return new byte[0];
            }
        } else {
            return bytes;
        }
    }

    public final byte[] decrypt(byte[] data) {
        if (encryptKey != null && encryptKey.length != 0) {
            if (data != null && data.length != 0) {
                byte[] nonce = ByteUtils.longToBytes(sendCounter - 1);
                ByteUtils.reverseBytes(nonce);
                byte[] length = ByteUtils.shortToBytes((short)data.length);
                ByteUtils.reverseBytes(length);
                byte[] dataWithCrc = CryptoUtils.encryptAead(encryptKey, data, nonce, length);

                byte[] output = new byte[length.length + dataWithCrc.length];
                ByteUtils.copyBytes(output, length, length.length);
                ByteUtils.copyBytesOffset(output, dataWithCrc, dataWithCrc.length, length.length, 0);

                return output;
            } else {
                return new byte[0];
            }
        } else {
            return data;
        }
    }
    
    /**
     * Decrypts a run of frames only once decryptKey is set; otherwise the input is returned
     * unchanged.
     */
    public final byte[] decryptStream(byte[] data) {
        if (decryptKey != null && decryptKey.length != 0) {
            return decryptChunks(data);
        } else {
            return data;
        }
    }

    private boolean hasKey() {
        return encryptKey != null && encryptKey.length > 0;
    }

    /**
     * Walks the frames from cursor, decrypting each body with receiveCounter as its nonce.
     * Processing stops at the first short header or bad size, and only the frames decoded so far
     * are returned.
     */
    private byte[] decryptChunks(byte[] data) {
        ResponseBuffer decrypted = new ResponseBuffer(data.length);
        int leftToDecrypt = data.length;
        int cursor = 0;
        while (leftToDecrypt > 0) {
            // A single leftover byte cannot hold a two-byte header.
            if (leftToDecrypt < 2) {
                Log.e("GoipEncryptionLayer", "Received a truncated chunk header! Remaining: " + leftToDecrypt);
                break;
            }

            byte[] rawLength = ByteUtils.copyRange(data, cursor, cursor + 2);
            byte[] reversedLength = rawLength.clone();
            ByteUtils.reverseBytes(reversedLength);
            short chunkLength = ByteUtils.bytesToShort(reversedLength);
            // For a header of 100, total is 118: 2 header bytes, 100 payload bytes and 16 trailing
            // bytes, so the body decrypted is 116 bytes.
            int total = chunkLength + 2 + 16; // 2 bytes = message length
            // Rejects negative lengths, frames longer than what remains, and bodies that would not
            // fit into the 2048-byte scratch buffer.
            if (chunkLength < 0 || total > leftToDecrypt || total - 2 > scratch.length) {
                Log.e("GoipEncryptionLayer", "Received a chunk with an incorrect size! Size: " + chunkLength);
                break;
            }

            byte[] nonce = ByteUtils.longToBytes(receiveCounter);
            ByteUtils.reverseBytes(nonce);

            // the chunk body is copied into the shared scratch buffer; the raw length bytes are passed along with it
            byte[] inputData = scratch;
            ByteUtils.copyBytesOffset(inputData, data, total - 2, 0, cursor + 2);
            // Only the first total - 2 bytes of scratch are passed, so leftovers from a longer
            // earlier frame lie outside the range; the header bytes in their received order go in
            // as the last argument.
            byte[] dataWithCrc = CryptoUtils.decryptAeadWithLength(decryptKey, inputData, total - 2, nonce, rawLength);
            // Keeps the first chunkLength bytes of the result, dropping anything past the payload.
            byte[] unencrypted = ByteUtils.copyRange(dataWithCrc, 0, chunkLength);

            decrypted.append(unencrypted);
            // The counter advances only after a frame has been decoded, so a frame dropped by the
            // checks above uses no nonce.
            receiveCounter += 1;
            leftToDecrypt -= total;
            cursor += total;
        }

        return decrypted.copyAll();
    }

    /**
     * Relays connection events from the channel to channelListener, skipping them when no listener
     * was given.
     */
    private final class ReceiveListener implements BaseChannel.Listener {
        @Override
        public final void onConnected() {
            if (channelListener != null) {
                channelListener.onConnected();
            }
        }

        @Override
        public final void onDisconnected() {
            if (channelListener != null) {
                channelListener.onDisconnected();
            }
        }

        @Override
        public final void onReady() {
            if (channelListener != null) {
                channelListener.onReady();
            }
        }
        
        @Override
        public final boolean onData(byte[] data) {
            boolean result = false;
            if (hasKey()) {
                // we may get a bunch of packets together, so they are processed in a loop
                inputBuffer.append(data);
                while (inputBuffer.size() > 0) {
                    int available = inputBuffer.size();
                    // One byte cannot form a header, so the rest waits for the next call.
                    if (available == 1) {
                        return true;
                    }

                    byte[] raw = inputBuffer.peek(0, 2);
                    ByteUtils.reverseBytes(raw);
                    // Copy of everything buffered; it serves as the frame only when the buffer
                    // holds exactly one frame.
                    byte[] fullInput = inputBuffer.copyAll();

                    // The upper bound of 1024 matches the largest chunk that encryptAndSend
                    // produces.
                    final int announcedLength = ByteUtils.bytesToShort(raw);
                    // reject chunks whose announced length is out of range
                    if (announcedLength < 0 || announcedLength > 1024) {
                        Log.e("GoipEncryptionLayer", "Received a packet with an incorrect size! Size: " + announcedLength);
                        DeviceManager.getInstance().notifyError(ErrorCode.BAD_PACKET_SIZE, "Invalid size: " + announcedLength);
                        return false;
                    }

                    int total = announcedLength + 2 + 16; // length field + payload + 16 trailing bytes
                    if (available < total) {
                        // need more data yet for this incoming packet
                        return true;
                    }

                    // With 50 bytes buffered and a header of 20, total is 38: the first 38 bytes
                    // form the frame and the remaining 12 stay buffered.
                    if (available > total) { // we have 1+ packets ready to slice
                        fullInput = inputBuffer.peek(0, total); // slice packet off and push the rest of the packets back
                        inputBuffer.consume(total, available - total);
                    } else {
                        // exact match
                        inputBuffer.clear();
                    }

                    byte[] inputBytes = decryptStream(fullInput);

                    // skip leading zero padding one byte at a time
                    while (inputBuffer.size() > 0 && inputBuffer.size() > 1) {
                        byte[] check = inputBuffer.peek(0, 2);
                        ByteUtils.reverseBytes(check);
                        int rawData = ByteUtils.bytesToShort(check);
                        if (rawData == 0) {
                            // discard that byte!
                            inputBuffer.consume(1, inputBuffer.size() - 1);
                        } else {
                            break;
                        }
                    }

                    result = channelListener.onData(inputBytes); // pass the decrypted bytes on
                }
            } else if (channelListener != null) {
                result = channelListener.onData(data);
            }
            
            return result;
        }
    }
}
