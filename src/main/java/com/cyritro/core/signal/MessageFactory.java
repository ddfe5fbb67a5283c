/*
 * Builds each kind of response from raw packet bytes through one static method per type, so code
 * outside this package can create responses whose constructors are package-private, such as
 * ReadResponse's and those of the nested pairing Response classes. Each method only forwards its
 * arguments to a constructor. Most take just the bytes. The read, write and discovery responses
 * also take the DeviceConnection, and three pairing responses take the PairingSession their
 * parsing relies on.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.PairingSession;

public final class MessageFactory
{

    public static StringResponse createStringResponse(byte[] data)
    {
        return new StringResponse(data);
    }

    public static SimpleResponse createSimpleResponse(byte[] data)
    {
        return new SimpleResponse(data);
    }

    /**
     * The only factory method here that takes no packet bytes.
     */
    public static SimpleResponse createSimpleResponse()
    {
        return new SimpleResponse();
    }

    public static DefaultResponse createDefaultResponse(byte[] data)
    {
        return new DefaultResponse(data);
    }
    
    public static GenericResponse createGenericResponse(byte[] data)
    {
        return new GenericResponse(data);
    }

    public static NetConfigResponse createNetConfigResponse(byte[] data)
    {
        return new NetConfigResponse(data);
    }

    public static OtaStatusResponse createOtaStatusResponse(byte[] data)
    {
        return new OtaStatusResponse(data);
    }

    public static OtaDataResponse createOtaDataResponse(byte[] data)
    {
        return new OtaDataResponse(data);
    }

    public static OtaProgressResponse createOtaProgressResponse(byte[] data)
    {
        return new OtaProgressResponse(data);
    }

    public static OtaEndResponse createOtaEndResponse(byte[] data)
    {
        return new OtaEndResponse(data);
    }

    public static AccessoryInfoResponse createAccessoryInfoResponse(byte[] data)
    {
        return new AccessoryInfoResponse(data);
    }

    public static IntResponse createIntResponse(byte[] data)
    {
        return new IntResponse(data);
    }

    public static OtaResponse createOtaResponse(byte[] data)
    {
        return new OtaResponse(data);
    }

    public static LogResponse createLogResponse(byte[] data)
    {
        return new LogResponse(data);
    }

    public static WifiResponse createWifiResponse(byte[] data)
    {
        return new WifiResponse(data);
    }

    public static GetIdResponse createGetIdResponse(byte[] data)
    {
        return new GetIdResponse(data);
    }

    public static WifiConfigResponse createWifiConfigResponse(byte[] data)
    {
        return new WifiConfigResponse(data);
    }

    public static WifiSetResponse createWifiSetResponse(byte[] data)
    {
        return new WifiSetResponse(data);
    }

    public static DiscoveryResponse createDiscoveryResponse(DeviceConnection controller, byte[] data)
    {
        return new DiscoveryResponse(controller, data);
    }

    public static PairSetupStart.Response createPairSetupStartResponse(byte[] data)
    {
        return new PairSetupStart.Response(data);
    }

    public static PairSetupExchangeCommand.PairSetupExchangeResponse createPairSetupExchangeResponse(PairingSession session, byte[] data)
    {
        return new PairSetupExchangeCommand.PairSetupExchangeResponse(session, data);
    }

    /**
     * The session passed here must be the one that produced the client's proof.
     * PairSetupVerify.Response stores it before calling parseHeader(), and parseBody hands the
     * server proof to its verifyAndDeriveKey, applying a pairing-authentication error if that
     * throws.
     */
    public static PairSetupVerify.Response createPairSetupVerifyResponse(PairingSession session, byte[] data)
    {
        return new PairSetupVerify.Response(session, data);
    }

    /**
     * PairVerifyStart.Response uses this session in parseBody in the same way. It derives shared
     * keys from the server key and the encrypted blob, then verifies the server's signature over
     * the challenge.
     */
    public static PairVerifyStart.Response createPairVerifyStartResponse(PairingSession session, byte[] data)
    {
        return new PairVerifyStart.Response(session, data);
    }

    public static PairVerifyFinish.Response createPairVerifyFinishResponse(byte[] data)
    {
        return new PairVerifyFinish.Response(data);
    }

    public static AckResponse createAckResponse(byte[] packetBytes)
    {
        return new AckResponse(packetBytes);
    }

    public static ListPairingsResponse createListPairingsResponse(byte[] packetBytes)
    {
        return new ListPairingsResponse(packetBytes);
    }

    /**
     * The resulting response's parseBody reads nothing, so only what the Response base class
     * handles is taken from the packet.
     */
    public static ReadAckResponse createReadAckResponse(byte[] data)
    {
        return new ReadAckResponse(data);
    }

    /**
     * ReadResponse keeps the controller so that getBytesFor can turn a service and characteristic
     * UUID pair into the handle it uses as a lookup key.
     */
    public static ReadResponse createReadResponse(DeviceConnection controller, byte[] data)
    {
        return new ReadResponse(controller, data);
    }

    /**
     * The controller is passed through to WriteResponse in the same way as for ReadResponse.
     */
    public static WriteResponse createWriteResponse(DeviceConnection controller, byte[] data)
    {
        return new WriteResponse(controller, data);
    }

}
