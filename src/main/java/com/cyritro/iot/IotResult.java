package com.cyritro.iot;

/** Result values from iOT interfaces. */
public enum IotResult
{
    /** Operation was successful. */
    SUCCESS,
    /** Operation result Undefined. */
    UNDEFINED,
    /** Operation could not due to an internal failure. */
    INTERNAL,
    /** Operation could not due to an external failure. */
    EXTERNAL,
    /** Operation could not due to nullity of a required parameter. */
    NULL,
    /** Operation could not occur due to an out of memory condition. */
    OOM,
    /** Operation could not occur due to an out of range condition. */
    OOR,
    /** Operation failed due to an overflow condition. */
    OVERFLOW,
    /** Operation failed because item was below acceptable threshold. */
    UNDERFLOW,
    /** Operation failed because a required parameter was invalid. */
    INVALID,
    /** A collecting structure is empty. */
    IS_EMPTY,
    /** A requested resource was not found. */
    NOT_FOUND,
    /** Operation failed due to necessary resources being uninitialized or not ready. */
    NOT_READY,
    /** Operation failed because item already exists. */
    EXIST,
    /** Operation failed because a requested operation timed out. */
    TIMEOUT,
    /** Operation failed during data encryption. */
    ENCRYPT,
    /** Operation failed during data decryption. */
    DECRYPT,
    /** Operation failed during an authentication challenge. */
    AUTH,
    /** iOT socket failed during sending. */
    SEND,
    /** Null listener. */
    NULL_LISTENER,
    /** iOT socket failed during reception. */
    RECEIVE,
    /** Conduit open failed due to a null id. */
    CONDUIT_OPEN_NULL_CCID,
    /** The open function called while the open lifecycle is in progress. */
    CONDUIT_OPEN_OPENING,
    /** The open function failed because the node list is empty. */
    CONDUIT_OPEN_NODE_LIST_EMPTY,
    /** No valid node to open a conduit with. */
    CONDUIT_OPEN_NO_VALID_NODE,
    /** The open function call failed during data transfer to the socket. */
    CONDUIT_OPEN_SEND_FAIL,
    /** The packet is null and could not be sent. */
    CONDUIT_SEND_NULL_PACKET,
    /** The packet is undefined and could not be sent. */
    CONDUIT_SEND_UNDEFINED_PACKET,
    /** Send could not occur because the conduit is not ready. */
    CONDUIT_SEND_NOT_READY,
    /** Failed to encrypt message. */
    CONNECTION_ENCRYPTION_FAILED,
    /** Send interface is not attached. */
    CONNECTION_NULL_SEND_INTF,
    /** Can't bind connection, as it is null. */
    DEVICE_BIND_NULL_CONNECTION,
    /** Device is neither an accessory, nor a controller! */
    DEVICE_BIND_UNDEFINED_ROLE,
    /** Directory list invalid. */
    DEVICE_LOOKUP_INVALID_DIR_LIST,
    /** Node list invalid. */
    DEVICE_LOOKUP_INVALID_NODE_LIST,
    /** Unable to find a valid host to send lookup packet to. */
    DEVICE_LOOKUP_NO_VALID_HOST,
    /** Failed to create lookup packet. */
    DEVICE_LOOKUP_CREATE_PACKET_FAILED,
    /** Failed to unpack lookup packet. */
    DEVICE_LOOKUP_UNPACK_FAILED,
    /** Can't unbind connection, as it is null. */
    DEVICE_UNBIND_NULL_CONNECTION,
    /** The message is null and a request could not be sent. */
    MESSENGER_SEND_MSG_NULL,
    /** The messenger is not connected. */
    MESSENGER_SEND_NOT_CONNECTED,
    /** The generated message packet is too large. */
    MESSENGER_SEND_PACKET_TOO_LARGE,
    /** The send queue is full. */
    MESSENGER_SEND_QUEUE_FULL,
    /** Could not send the data to a socket, the datagram is too large. */
    SOCKET_SEND_DATAGRAM_TOO_LARGE,
    /** The socket failed to emit data during send operation. */
    SOCKET_SEND_EXCEPTION,
    /** The host address is invalid. */
    SOCKET_HOST_INVALID,
    /** The host port number is invalid. */
    SOCKET_HOST_INVALID_PORT,
}
