/*
 * Defines the handler type for connection attempts, whose payload StateEntry pairs a
 * DeviceConnection with a FailReason and a Packet.ErrorCode status. FailReason has two static
 * mappers that turn pairing error codes and BleDevice connect-fail statuses into its own
 * constants, so callers report one reason type whatever the source. A StateEntry is treated as the
 * empty entry when its reason is NULL. In that case isActive is true and toString prints only NULL
 * instead of the device and reason.
 */
package com.cyritro.transport;

import com.cyritro.core.signal.Packet;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.units.Format;
import com.cyritro.units.PayloadHandler;
import com.cyritro.units.Payload;
import com.cyritro.units.Stateful;

public interface ConnectAttemptHandler extends PayloadHandler<ConnectAttemptHandler.StateEntry>
{
    /**
     * NULL is the placeholder reason: isActive is true only for it, and StateEntry.isActive simply
     * forwards to this.
     */
    enum FailReason implements Stateful
    {
        INITIALIZED
                , INIT_TXN_FAILED
                , NULL
                , NULL_DEVICE
                , NO_PASSWORD
                , ALREADY_CONNECTING_OR_CONNECTED
                , DISCOVERING_SERVICES_FAILED
                , ALREADY_PAIRED
                , PAIRING_PROXIMITY_FAILED
                , PAIRING_AUTHENTICATION
                , PAIRING_MAX_PEERS
                , PAIRING_MAX_TRIES
                , PAIRING_BUSY
                , PAIRING_OUT_OF_RANGE
                , PAIRING_IN_PROGRESS
                , PAIRING_NOT_AVAILABLE
                , PAIRING_FAILED
                , EMPTY_PACKET
                , TIMED_OUT
                , EXPLICIT_DISCONNECT
                , ROGUE_DISCONNECT
                , NETWORK_UNREACHABLE
                , NATIVE_CONNECTION_FAILED;

        public boolean isActive()
        {
            return this == NULL;
        }

        /**
         * Maps each pairing error code to the reason of the same meaning, for example
         * PAIRING_NOT_IN_PROXIMITY to PAIRING_PROXIMITY_FAILED and PAIRING_UNAVAILABLE to
         * PAIRING_NOT_AVAILABLE. PAIRING_ERROR and any unlisted code both give PAIRING_FAILED. A
         * null code throws NullPointerException, as any enum switch does.
         */
        static FailReason fromPairingStatus(Packet.ErrorCode code)
        {
            switch (code)
            {
                case PAIRING_UNAVAILABLE:
                    return PAIRING_NOT_AVAILABLE;
                case PAIRING_MAX_PEERS:
                    return PAIRING_MAX_PEERS;
                case PAIRING_MAX_TRIES:
                    return PAIRING_MAX_TRIES;
                case PAIRING_IN_PROGRESS:
                    return PAIRING_IN_PROGRESS;
                case PAIRING_BUSY:
                    return PAIRING_BUSY;
                case PAIRING_OUT_OF_RANGE:
                    return PAIRING_OUT_OF_RANGE;
                case PAIRING_AUTHENTICATION:
                    return PAIRING_AUTHENTICATION;
                case PAIRING_NOT_IN_PROXIMITY:
                    return PAIRING_PROXIMITY_FAILED;
                case PAIRING_ERROR:
                    return PAIRING_FAILED;
                default:
                    return PAIRING_FAILED;
            }
        }

        /**
         * Most statuses map to the constant of the same name. AUTHENTICATION_FAILED becomes
         * PAIRING_FAILED, and NATIVE_CONNECTION_FAILED and every unlisted status become
         * NATIVE_CONNECTION_FAILED.
         */
        static FailReason fromConnectFailStatus(BleDevice.ConnectionFailListener.Status status)
        {
            switch (status)
            {
                case NULL:
                    return NULL;
                case NULL_DEVICE:
                    return NULL_DEVICE;
                case ALREADY_CONNECTING_OR_CONNECTED:
                    return ALREADY_CONNECTING_OR_CONNECTED;
                case DISCOVERING_SERVICES_FAILED:
                    return DISCOVERING_SERVICES_FAILED;
                case AUTHENTICATION_FAILED:
                    return PAIRING_FAILED;
                case ROGUE_DISCONNECT:
                    return ROGUE_DISCONNECT;
                case EXPLICIT_DISCONNECT:
                    return EXPLICIT_DISCONNECT;
                case NATIVE_CONNECTION_FAILED:
                default:
                    return NATIVE_CONNECTION_FAILED;
            }
        }
    }

    class StateEntry extends Payload implements Stateful
    {
        private final DeviceConnection device;
        private final FailReason result;
        /**
         * Stays INITIALIZED when the two-argument constructor is used; only the three-argument
         * constructor sets another code.
         */
        private Packet.ErrorCode status = Packet.ErrorCode.INITIALIZED;

        /* package */ StateEntry(DeviceConnection device, FailReason reason)
        {
            this.device = device;
            this.result = reason;
        }

        /* package */ StateEntry(DeviceConnection device, FailReason reason, Packet.ErrorCode status)
        {
            // Chains first so the shared fields are set, then overwrites the INITIALIZED default
            // with the given code.
            this(device, reason);
            this.status = status;
        }

        public DeviceConnection getDevice()
        {
            return this.device;
        }

        public FailReason getResult()
        {
            return this.result;
        }

        public Packet.ErrorCode getStatus()
        {
            return this.status;
        }

        @Override public boolean isActive()
        {
            return getResult().isActive();
        }

        @Override public String toString()
        {
            if (isActive())
            {
                return FailReason.NULL.name();
            }
            return Format.dump(getClass(), "device", getDevice(), "status", getResult());
        }
    }
}
