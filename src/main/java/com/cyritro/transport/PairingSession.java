/*
 * Runs pairing with one DeviceConnection as a chain of request and response callbacks.
 * startPairing resets per-attempt keys and the SRP client, then either sends PairSetupStart for an
 * unpaired device or goes straight to pair verify. Setup goes through an SRP exchange
 * (PairSetupVerify) and then a signed key exchange that stores the device's key; verify sends an
 * ephemeral Curve25519 key and then a signed PairVerifyFinish, ending in DONE and service
 * discovery. Each failure path logs, reports through notifyError, sets state to NULL and fails the
 * connection. The SRP secret, the curve key pair and the derived keys are fields filled by earlier
 * steps and read by later ones, so the steps must run in this order. A separate flow,
 * startIotPairing, reads and writes IotCore characteristics to obtain and store a CCID and a
 * derived coin.
 */
package com.cyritro.transport;

import com.cyritro.iot.Ccid;
import com.cyritro.iot.ConduitCallback;
import com.cyritro.iot.IotCore;
import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.units.Stateful;
import com.cyritro.core.signal.PairSetupExchangeCommand;
import com.cyritro.core.signal.PairSetupStart;
import com.cyritro.core.signal.PairSetupVerify;
import com.cyritro.core.signal.PairVerifyFinish;
import com.cyritro.core.signal.PairVerifyStart;
import com.cyritro.core.signal.ReadAckResponse;
import com.cyritro.core.signal.ReadCommand;
import com.cyritro.core.signal.ReadListener;
import com.cyritro.core.signal.ReadResponse;
import com.cyritro.core.signal.WriteResponse;
import com.cyritro.core.signal.RemovePairingCommand;
import com.cyritro.core.signal.ResultListener;
import com.cyritro.core.signal.WriteRequest;
import com.cyritro.core.signal.Packet.ErrorCode;
import com.cyritro.core.signal.Response;
import com.cyritro.core.signal.WriteListener;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * Handles pairing with a device.
 */
public final class PairingSession {

    /** The current pairing state. */
    public enum PairingState implements Stateful
    {
        NULL, SETUP, VERIFY, REMOVE, LIST, ADD, DONE;

        /**
         * Only NULL reports true; NULL is both the initial state and the value each failure path
         * sets.
         */
        @Override public boolean isActive() {
            return this == NULL;
        }
    }

    /**
     * Continuation for fetchDerivedCoin: onSuccess receives the coin read from the status
     * characteristic, and onFailure runs when the write or the status read fails.
     */
    private interface PairingCallback {

        void onSuccess(DerivedCoin coin);

        void onFailure();

    }

    /**
     * Zero-length arrays passed below as HKDF salt and info, seal context and AAD arguments.
     */
    private static final byte[] EMPTY_SECRET = {};

    private static final byte[] EMPTY_IV = {};

    private static final byte[] EMPTY_NONCE = {};

    private static final byte[] EMPTY_PAD = {};

    private static final byte[] EMPTY_INFO_E = {};

    private static final byte[] EMPTY_INFO_F = {};

    private static final byte[] EMPTY_NONCE_G = {};

    private static final byte[] EMPTY_TAG = {};

    private static final byte[] EMPTY_AAD = {};

    private static final byte[] EMPTY_AAD_J = {};

    private static final byte[] EMPTY_SIGNATURE = {};

    private static final byte[] EMPTY_CONTEXT = {};

    private final DeviceConnection host;

    /**
     * Long-term Ed25519 keys for the local pairing id, used to sign the setup and verify
     * transcripts.
     */
    private PairingKeyStore.KeyPair signingKeys;

    /**
     * Ephemeral Curve25519 pair, regenerated by every sendPairVerifyStart and null before that, so
     * deriveSharedKeys and verifySignature must run after it.
     */
    private PairingKeyStore.KeyPair curveKeys;

    /**
     * Result of the Curve25519 agreement in deriveSharedKeys; null after startPairing until that
     * runs, and passed to discoverServices once verify finishes.
     */
    private volatile byte[] publicKey = PairingKeyStore.EMPTY;

    /**
     * SRP shared key from startSrpHandshake; it is the HKDF input for the setup signing
     * transcript, verifyChallenge and verifyAndDeriveKey.
     */
    private byte[] sharedSecret;

    private SrpClient srpClient = new SrpClient();

    private PairingState state = PairingState.NULL;

    private byte[] clientPublicKey;

    /**
     * Key for decryptMessage and sealMessage, set either from the SRP secret by verifyAndDeriveKey
     * or from the Curve25519 result by deriveSharedKeys.
     */
    private byte[] sessionKey;

    private PairingKeyStore keyStore;

    /**
     * Constructor with host device.
     *
     * @param host The host device.
     */
    public PairingSession(DeviceConnection host)
    {
        this.host = host;
        keyStore = host.getManager().getPairingKeyStore();
        // The signing keys are fetched or created once per session and reused across pairing
        // attempts.
        signingKeys = keyStore.getOrCreateKeyPair(PairingKeyStore.KeyAlgorithm.ED25519, this.host.getManager().getLocalPairingId());
        srpClient = new SrpClient();
    }

    /**
     * Checks if the local device is paired with the remote device.
     *
     * @param remoteId The remote device ID.
     * @return True if paired, false otherwise.
     */
    public final boolean isPaired(String remoteId)
    {
        // Compares by reference: any array other than the store's EMPTY instance counts as paired.
        return keyStore.getPublicKey(remoteId) != PairingKeyStore.EMPTY;
    }

    /**
     * Starts pair setup, or pair verify if the device is already paired.
     */
    public final void startPairing()
    {
        // Clears every value derived in a previous attempt, so no stale key reaches a later step.
        sessionKey = null;
        curveKeys = null;
        clientPublicKey = null;
        publicKey = null;
        sharedSecret = null;

        // resetHandle allocates a new native SRP client, and the packet codec is reset alongside
        // it.
        srpClient.resetHandle();
        host.packetCodec.reset();

        if (!isPaired(host.getIdentifier()))
        {
            state = PairingState.SETUP;
            long startMillis = System.currentTimeMillis();
            // The flag byte is 0x3 when the host reports the password as optional, otherwise 0x1.
            // The listener keeps the request and the start time so that it can resend the same
            // request while retrying.
            final PairSetupStart startRequest = new PairSetupStart(host.isPasswordOptional() ? (byte) 0x3 : (byte) 0x1);
            host.sendPacket(startRequest, new PairSetupStartListener(startRequest, startMillis));
        }
        else
        {
            // A stored key for this identifier skips setup; state is not set to VERIFY on this
            // path.
            sendPairVerifyStart();
        }
    }

    /**
     * Returns the Curve25519 agreement result, or null after startPairing and before
     * deriveSharedKeys runs.
     */
    final byte[] getVerifyKey()
    {
        return publicKey;
    }

    /**
     * Returns the {@link DeviceConnection} this session is associated with.
     */
    public final DeviceConnection getHost() { return host; }

    public final byte[] verifyAndDeriveKey(byte[] key)
    {
        byte[] sessionKey = null;

        // Returns null when the SRP proof fails; on success the session key is HKDF over the SRP
        // shared secret, and it is both stored and returned.
        if (srpClient.verifyProof(key))
        {
            this.sessionKey = computeBlake2b(EMPTY_INFO_E, sharedSecret, EMPTY_INFO_F);
            sessionKey = this.sessionKey;
        }

        return sessionKey;
    }

    public final void resetClient()
    {
        // The same reset as at the start of startPairing, but the derived keys and the state are
        // left in place.
        srpClient.resetHandle();
        host.packetCodec.reset();
    }

    public final byte[] sealMessage(byte[] bytes)
    {
        // Passes the session key, the message and a zero-length array to sealBox; sessionKey must
        // already be set by verifyAndDeriveKey or deriveSharedKeys.
        return CryptoUtils.sealBox(sessionKey, bytes, EMPTY_AAD);
    }

    public final ConnectResult sendPairing(final ReadListener listener)
    {
        // Sends RemovePairingCommand for the local pairing id; on success the stored pairing key
        // and the IotCore record for this device are dropped.
        final RemovePairingCommand command = new RemovePairingCommand(getSettings().getLocalPairingId());
        return getHost().sendPacket(command, new ReadListener() {
            @Override
            public void handle(ReadAckResponse response)
            {
                if (response.isSuccess())
                {
                    getSettings().clearPairingKey(getHost().getIdentifier());
                    getKeyStore().removeDevice(getHost().getIdentifier());
                }
                // The caller's listener runs on success and failure alike, with a new ack that
                // wraps the same data.
                listener.handle(new ReadAckResponse(response.getData()));
            }
        });
    }

    public final boolean isUnpaired()
    {
        // True when IotCore holds no UUID for this identifier.
        return getKeyStore().findUuid(getHost().getIdentifier()) == null;
    }

    /**
     * Starts IoT pairing.
     */
    public final void startIotPairing()
    {
        getLogger().info("IotPairing", "Getting world byte, and retrieving new CCID, and Pow...");
        requestWorldByte(new ConduitCallback() {
            @Override
            public void onNotification(ConduitCallback.Notification ccidInfo)
            {
                getLogger().info("IotPairing", "Got world byte, and CCID/Pow pair successfully.");
                getLogger().info("IotPairing", "Getting derived coin from device...");
                // Runs only after requestWorldByte has produced a CCID; if the control read fails,
                // no callback runs and nothing is logged.
                fetchDerivedCoin(ccidInfo.ccid, new PairingCallback() {
                    @Override
                    public void onSuccess(DerivedCoin coin)
                    {
                        getLogger().info("IotPairing", "Got derived coin successfully.");
                        getLogger().info("IotPairing", "Persisting pairing information...");
                        // The UUID comes from three descriptor strings read from the host, and it
                        // is stored with the CCID bytes, the coin and the notification's status
                        // data under this device's identifier.
                        UUID uuid = getKeyStore().generateUuid(getPairingName(), getPairingSecret(), getPairingSalt());
                        getKeyStore().storeCharacteristics(getHost().getIdentifier(), uuid, ccidInfo.ccid.getBytes(), coin.getBytes(), ccidInfo.status.getData());
                        host.logMessage(ccidInfo.ccid.getBytes()[0], coin);
                        getLogger().info("IotPairing", "Iot pairing was successful!");
                    }

                    @Override
                    public void onFailure()
                    {
                        getLogger().error("IotPairing", "Failed trying to get world byte/getting new CCID&Pow. Will try again on next connect.");
                    }
                });
            }
        });
    }

    public final byte[] encryptMessage(byte[] bytes)
    {
        // Derives a key from the Curve25519 result on every call instead of reading sessionKey;
        // the HKDF inputs are the same as in deriveSharedKeys, so both produce the same key.
        byte[] sharedKey = computeBlake2b(EMPTY_NONCE_G, publicKey, EMPTY_TAG);
        return CryptoUtils.sealBox(sharedKey, bytes, EMPTY_CONTEXT);
    }

    public final byte[] deriveSharedKeys(byte[] serverPublicKey, byte[] bytes)
    {
        // Requires curveKeys from sendPairVerifyStart. The agreement result replaces publicKey,
        // the session key is HKDF over that result, and the reply bytes are then opened with the
        // session key.
        publicKey = CryptoUtils.scalarMult(curveKeys.privateKey, serverPublicKey);
        sessionKey = computeBlake2b(EMPTY_NONCE_G, publicKey, EMPTY_TAG);
        return CryptoUtils.decryptAead(sessionKey, bytes, EMPTY_SIGNATURE);
    }

    public final byte[] decryptMessage(byte[] message)
    {
        // Uses whichever session key was set last, either from SRP or from Curve25519.
        return CryptoUtils.decryptAead(sessionKey, message, EMPTY_AAD_J);
    }

    public final void storeRemoteKey(byte[] remoteId, byte[] clientPublicKey)
    {
        // Decodes the id with the platform default charset before storing the key under it.
        final String identifier = new String(remoteId);
        keyStore.setPublicKey(identifier, clientPublicKey);
    }

    public final boolean verifySignature(byte[] remoteId, byte[] serverPublicKey, byte[] clientSignature)
    {
        // The expected signed data is the device's key, its id and our ephemeral curve key, in
        // that order, checked against the key stored for that id during setup.
        final byte[] signedData = CryptoUtils.transcriptHash(serverPublicKey, remoteId, curveKeys.publicKey);
        final String identifier = new String(remoteId);
        return CryptoUtils.verifyEd25519(signedData, keyStore.getPublicKey(identifier), clientSignature) == 0;
    }

    public final boolean verifyChallenge(byte[] data, byte[] remoteCredentials, byte[] credentialSignature) {
        // keyId is HKDF over the SRP secret; the signature is checked against the credentials
        // carried in the call itself, not against a stored key.
        final byte[] keyId = CryptoUtils.hashKeyed(sharedSecret, EMPTY_SECRET, EMPTY_IV);
        final byte[] hash = CryptoUtils.transcriptHash(keyId, data, remoteCredentials);
        return CryptoUtils.verifyEd25519(hash, remoteCredentials, credentialSignature) == 0;
    }

    /**
     * Retrieves the {@link DeviceManager} for this session.
     *
     * @return The {@link DeviceManager} for this session.
     */
    private DeviceManager getSettings()
    {
        return getHost().getManager();
    }

    /**
     * For internal use only. Retrieves this session's {@link Logger}.
     *
     * @return The {@link Logger} attached to this session.
     */
    private Logger getLogger()
    {
        return getSettings().getLogger();
    }

    private byte[] startSrpHandshake(String password, byte[] serverPublicKey, byte[] serverSalt) {
        // Order matters: params (9 and the server salt) must be set before the public key is
        // generated, and the password must be set before the shared key and the proof are
        // computed.
        srpClient.setUsername("Pair-Setup");
        srpClient.setParams(9, serverSalt);
        // Kept in a field because sendPairSetupVerify sends it together with the proof.
        clientPublicKey = srpClient.generatePublicKey();
        srpClient.setPassword(password);
        sharedSecret = srpClient.computeSharedKey(serverPublicKey);
        byte[] clientProof = srpClient.computeProof();
        return clientProof;
    }

    private void sendPairSetupVerify(final byte[] clientPublicKey, byte[] clientProof) {
        final PairSetupVerify clientVerifyRequest = new PairSetupVerify(clientPublicKey, clientProof);
        host.sendPacket(clientVerifyRequest, new PairSetupVerify.Listener() {

            @Override
            public void handle(Response response)
            {
                handleResponse((PairSetupVerify.Response) response);
            }

            public void handleResponse(PairSetupVerify.Response response)
            {
                if (response.isSuccess())
                {
                    // Setup moves on to the signed key exchange only after the device accepts the
                    // SRP proof.
                    sendPairSetupExchange();
                }
                else
                {
                    getLogger().error("PairSetupVerify", String.format("Error: %s", response.getErrorCode()));
                    getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(response.getErrorCode()), "PairSetupVerify");
                    state = PairingState.NULL;
                    getHost().failConnection(response.getErrorCode());
                }
            }

        });
    }

    private void sendPairSetupExchange() {
        // The signed transcript is the HKDF of the SRP secret, the local id as UTF-8 bytes and the
        // Ed25519 public key, framed by transcriptHash and signed with the long-term key.
        final byte[] clientId = host.getManager().getLocalPairingId().getBytes(Charset.forName("utf-8"));
        final byte[] keyId = CryptoUtils.hashKeyed(sharedSecret, EMPTY_NONCE, EMPTY_PAD);
        final byte[] data = CryptoUtils.transcriptHash(keyId, clientId, signingKeys.publicKey);
        final byte[] credentialSignature = CryptoUtils.signEd25519(data, signingKeys.privateKey, signingKeys.publicKey);
        final PairSetupExchangeCommand clientKeyRequest = new PairSetupExchangeCommand(clientId, signingKeys.publicKey, credentialSignature, this);
        host.sendPacket(clientKeyRequest, new PairSetupExchangeCommand.PairSetupExchangeStage() {
            @Override
            public void handle(Response response)
            {
                handleResponse((PairSetupExchangeCommand.PairSetupExchangeResponse) response);
            }

            public void handleResponse(PairSetupExchangeCommand.PairSetupExchangeResponse response)
            {
                if (response.isSuccess())
                {
                    // The id the device returns, decoded as UTF-8, must match the host identifier
                    // unless the platform allows it to change; in that case the host takes the new
                    // id before the key is stored.
                    String newRemoteId = new String(response.getServerPublicKey(), Charset.forName("UTF-8"));

                    if (!host.getIdentifier().equals(newRemoteId))
                    {
                        if (getSettings().getPlatform().allowIdentifierChange)
                        {
                            host.setIdentifier(newRemoteId);
                        }
                        else
                        {
                            getLogger().error("PairSetupExchange", "Error: %s", ErrorCode.MISMATCHED_PAIRING_IDS);
                            getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(ErrorCode.MISMATCHED_PAIRING_IDS), "PairSetupExchange");
                            state = PairingState.NULL;
                            getHost().failConnection(ErrorCode.MISMATCHED_PAIRING_IDS);
                            return;
                        }
                    }

                    // The value from getServerSalt is stored as this device's key under the
                    // identifier, which may have just been updated.
                    keyStore.setPublicKey(host.getIdentifier(), response.getServerSalt());
                    state = PairingState.VERIFY;
                    sendPairVerifyStart();
                }
                else
                {
                    getLogger().error("PairSetupExchange", "Error: %s", response.getErrorCode());
                    getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(response.getErrorCode()), "PairSetupExchange");
                    state = PairingState.NULL;
                    getHost().failConnection(response.getErrorCode());
                }
            }
        });
    }

    private void sendPairVerifyStart()
    {
        // A new ephemeral pair is made for every verify attempt; verifySignature and
        // deriveSharedKeys read it later.
        curveKeys = keyStore.generateKeyPair(PairingKeyStore.KeyAlgorithm.CURVE25519_DONNA);
        final PairVerifyStart request = new PairVerifyStart(curveKeys.publicKey);
        host.sendPacket(request, new PairVerifyStart.Listener() {
            @Override
            public void handle(Response response)
            {
                handleResponse((PairVerifyStart.Response) response);
            }

            public void handleResponse(PairVerifyStart.Response response)
            {
                if (response.isSuccess())
                {
                    // If the host is no longer CONNECTED, the reply is dropped, no finish is sent
                    // and state stays unchanged.
                    if (host.hasState(ConnectionState.CONNECTED))
                    {
                        sendPairVerifyFinish(response.getServerKey());
                    }
                }
                else
                {
                    getLogger().error("PairVerifyStart", "Error: " + response.getErrorCode());
                    getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(response.getErrorCode()), "PairVerifyStart");
                    state = PairingState.NULL;
                    getHost().failConnection(response.getErrorCode());
                }
            }
        });
    }

    private void sendPairVerifyFinish(byte[] remoteKey)
    {
        final byte[] clientId = host.getManager().getLocalPairingId().getBytes(Charset.forName("utf-8"));
        // Signs our ephemeral key, the local id and the device's key in that order, the mirror of
        // the order verifySignature checks for the device.
        final byte[] data = CryptoUtils.transcriptHash(curveKeys.publicKey, clientId, remoteKey);
        final byte[] credentialSignature = CryptoUtils.signEd25519(data, signingKeys.privateKey, signingKeys.publicKey);
        final PairVerifyFinish request = new PairVerifyFinish(clientId, credentialSignature, this);
        host.sendPacket(request, new PairVerifyFinish.Listener() {
            @Override
            public void handle(Response response)
            {
                handleResponse((PairVerifyFinish.Response) response);
            }

            public void handleResponse(PairVerifyFinish.Response response)
            {
                if (response.isSuccess())
                {
                    if (host.hasState(ConnectionState.CONNECTED))
                    {
                        state = PairingState.DONE;
                        // Service discovery receives the Curve25519 result, which is null unless
                        // deriveSharedKeys ran during this attempt.
                        host.discoverServices(publicKey);
                    }
                }
                else
                {
                    getLogger().error("PairVerifyFinish", "Pair verify finish failed! Reason: %s", response.getErrorCode());
                    getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(response.getErrorCode()), "PairVerifyFinish");
                    state = PairingState.NULL;
                    getHost().failConnection(response.getErrorCode());
                }
            }
        });
    }

    /**
     * HKDF-SHA256 to 32 bytes with sharedSecret as key material, info as salt and clientId as
     * info; the argument order differs from CryptoUtils.hashKeyed.
     */
    private final byte[] computeBlake2b(byte[] info, byte[] sharedSecret, byte[] clientId) {
        byte[] outBuf = new byte[32];
        final HKDFBytesGenerator digest = new HKDFBytesGenerator(new SHA256Digest());
        digest.init(new HKDFParameters(sharedSecret, info, clientId));
        digest.generateBytes(outBuf, 0, outBuf.length);
        return outBuf;
    }

    private String getPairingName() {
        // These three helpers read descriptor strings under shortUuid3E for the host's current
        // sequence, and their values feed generateUuid.
        return getHost().findDescriptor(getHost().getSequence(), BleUuids.shortUuid3E, BleUuids.shortUuid20).getStringValue();
    }

    private String getPairingSecret() {
        return getHost().findDescriptor(getHost().getSequence(), BleUuids.shortUuid3E, BleUuids.shortUuid21).getStringValue();
    }

    private String getPairingSalt() {
        return getHost().findDescriptor(getHost().getSequence(), BleUuids.shortUuid3E, BleUuids.shortUuid30).getStringValue();
    }

    private void requestWorldByte(final ConduitCallback callback)
    {
        final ReadCommand controlCommand = new ReadCommand(
                getHost().getSequence(),
                IotCore.CONTROL_UUID,
                IotCore.DATA_UUID);
        host.sendPacket(controlCommand, new ResultListener() {
            @Override
            public void handle(ReadResponse controlResponse)
            {
                if (controlResponse.allSucceeded()) {
                    final byte[] controlBytes = controlResponse.getBytesFor(IotCore.CONTROL_UUID, IotCore.DATA_UUID);
                    // Throws if the control value has fewer than three bytes; on a failed read no
                    // callback runs.
                    final byte worldByte = controlBytes[2]; // Third byte is the world byte.
                    getKeyStore().sendControl(worldByte, new ConduitCallback() {
                        @Override
                        public void onNotification(final Notification ccidInfo)
                        {
                            if (callback != null)
                                callback.onNotification(ccidInfo);
                        }
                    });
                }
            }
        });
    }

    private void fetchDerivedCoin(Ccid ccid, final PairingCallback callback)
    {
        // Writes the CCID packet, then reads the status characteristic; the coin is taken from the
        // status bytes only if both steps succeed.
        final byte[] controlData = getKeyStore().buildPacket(ccid.getBytes(), getSettings().getLocalPairingId());
        final WriteRequest writeRequest = new WriteRequest(getHost().getSequence(),
                IotCore.CONTROL_UUID,
                IotCore.SERVICE_UUID,
                controlData);
        getHost().sendPacket(writeRequest, new WriteListener() {
            @Override
            public void handle(WriteResponse response)
            {
                if (response.allSucceeded()) {
                    final ReadCommand statusCommand = new ReadCommand(
                            getHost().getSequence(),
                            IotCore.CONTROL_UUID,
                            IotCore.STATUS_UUID);
                    getHost().sendPacket(statusCommand, new ResultListener() {
                        @Override
                        public void handle(ReadResponse statusResponse)
                        {
                            if (statusResponse.allSucceeded())
                            {
                                if (callback != null) {
                                    final byte[] statusBytes = statusResponse.getBytesFor(
                                            IotCore.CONTROL_UUID,
                                            IotCore.STATUS_UUID);
                                    // Takes bytes 32 up to 354, which is 322 bytes; copyOfRange
                                    // pads with zeros when the status has fewer than 354 bytes and
                                    // throws when it has fewer than 32.
                                    callback.onSuccess(new DerivedCoin(
                                            Arrays.copyOfRange(statusBytes, 32, 354))
                                    );
                                }
                            }
                            else
                            {
                                if (callback != null)
                                    callback.onFailure();
                            }
                        }
                    });
                }
                else
                {
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    private IotCore getKeyStore()
    {
        return getSettings().getIotCore();
    }

    /**
     * Pair-Setup initiation {@link PairSetupStart.Response} handler.
     */
    private final class PairSetupStartListener implements PairSetupStart.Listener
    {
        private final PairSetupStart startRequest;
        private final long startMillis;
        /**
         * Time of the last out-of-range report; it starts at startMillis, so the first report
         * waits a full log interval.
         */
        private long lastRetryMillis;

        public PairSetupStartListener(PairSetupStart startRequest, long startMillis)
        {
            this.lastRetryMillis = 0;
            this.startRequest = startRequest;
            this.startMillis = startMillis;
            this.lastRetryMillis = startMillis;
        }

        @Override
        public void handle(Response response)
        {
            handleStartResponse((PairSetupStart.Response) response);
        }

        public final void handleStartResponse(PairSetupStart.Response response)
        {
            if (response.isSuccess())
            {
                // A null getServerProof is treated as a missing salt and fails the connection with
                // NULL_SALT.
                if (response.getServerProof() == null)
                {
                    getLogger().error("PairSetupStartResponse", "Device " + host.getLabel() + "'s salt was null!");
                    state = PairingState.NULL;
                    getHost().failConnection(ErrorCode.NULL_SALT);
                }
                else
                {
                    // getServerProof is passed as the salt and getServerKey as the server public
                    // key.
                    final byte[] clientProof = startSrpHandshake(host.getPassword(), response.getServerKey(), response.getServerProof());
                    sendPairSetupVerify(clientPublicKey, clientProof);
                    // PAIRING is added only after the verify request is sent, between snapshot and
                    // commit of the host's flags.
                    StateFlags states = getHost().getStates();
                    states.snapshot();
                    states.add(ConnectionState.PAIRING);
                    states.commit(getHost());
                }
            }
            else
            {
                final long currentMillis = System.currentTimeMillis();
                final Platform platform = getSettings().getPlatform();
                ErrorCode errorCode = response.getErrorCode();

                // A missing code counts as IO_ERROR, which is not retried.
                if (errorCode == null)
                    errorCode = ErrorCode.IO_ERROR;

                // Only out-of-proximity errors are retried, and only while the time since the
                // first send is under pairingTimeoutMillis; with 30000, for example, a failure at
                // 29999 ms reschedules and a failure at 30000 ms fails the connection.
                if (errorCode == ErrorCode.PAIRING_NOT_IN_PROXIMITY
                        && currentMillis - startMillis < platform.pairingTimeoutMillis)
                {
                    // Resends the same request with this same listener after retryDelayMillis, so
                    // startMillis and lastRetryMillis carry across retries.
                    getSettings().postToWorkerDelayed(new Runnable() {
                        @Override public void run()
                        {
                            host.sendPacket(startRequest, PairSetupStartListener.this);
                        }
                    }, platform.retryDelayMillis);

                    // Limits out-of-range reports to one per logIntervalMillis while the retries
                    // continue.
                    if (currentMillis - lastRetryMillis >= platform.logIntervalMillis)
                    {
                        lastRetryMillis = currentMillis;
                        getHost().failPairingOutOfRange(errorCode);
                    }
                }
                else
                {
                    getLogger().error("PairSetupStart", "Error: %s", errorCode);
                    getSettings().notifyError(com.cyritro.transport.ErrorCode.fromStatus(errorCode), "PairSetupStart");
                    state = PairingState.NULL;
                    getHost().failConnection(errorCode);
                }
            }
        }
    }


}
