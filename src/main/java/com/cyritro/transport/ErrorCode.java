/*
 * Transport-level error codes, with two converters that turn status enums from the core signal
 * layer and from the IoT layer into this one type. Constants such as CONNECTED or
 * WIFI_SOCKET_ERROR come from neither converter and are set directly by callers, as
 * WifiSocket.sendBytes does with WIFI_SOCKET_ERROR.
 */
package com.cyritro.transport;

public enum ErrorCode
{
	ALREADY_CONNECTING,
	ALREADY_CONNECTED,
	FAILED_TO_SET_MTU,
	MTU_FALSE_POSITIVE,
	SEND_READ_FAILED,
	SEND_WRITE_FAILED,
	OPERATION_TIMED_OUT,
	WIFI_SOCKET_ERROR,
	NOT_CONNECTED,
	CONNECTED,
	SCAN_INIT_ERROR,
	NOT_READY,
	EMPTY_DATA,
	IDENTIFY_FAILED,
	FAILED_TO_CREATE_QR_CODE,
	NULL_PACKET,
	ENCRYPTION_FAILED,
	UNINITIALIZED,
	ACCESS_DENIED,
	BUSY,
	IO_ERROR,
	OS_FAILED,
	OPERATION_FAILED,
	BAD_ALLOC,
	BAD_MESSAGE,
	BAD_PACKET_SIZE,
	UNKNOWN_MESSAGE,
	BAD_VALUE_TYPE,
	BAD_VALUE_NAME,
	BAD_VALUE,
	VALUE_IS_READ_ONLY,
	VALUE_IS_WRITE_ONLY,
	BAD_PARAMETER,
	BAD_INSTANCE_ID,
	PAIRING_ERROR,
	PAIRING_AUTHENTICATION,
	PAIRING_MAX_PEERS,
	PAIRING_MAX_TRIES,
	PAIRING_UNAVAILABLE,
	PAIRING_BUSY,
	PAIRING_IN_PROGRESS,
	PAIRING_NOT_IN_PROXIMITY,
	PAIRING_MISMATCHED_IDS,
	OTA_INVALID_STATE,
	OTA_INVALID_IMAGE,
	OTA_VERIFY_FAILED,
	FLASH_READ,
	FLASH_WRITE,
	UNKNOWN_ERROR;


	/**
	 * Maps each listed Packet status to the constant of the same name, and any status without a
	 * case becomes UNKNOWN_ERROR. A null status throws NullPointerException, because switching on
	 * a null enum does.
	 */
	public static ErrorCode fromStatus(com.cyritro.core.signal.Packet.ErrorCode status)
	{
		ErrorCode code;
		switch (status)
		{
			case ACCESS_DENIED:
				code = ACCESS_DENIED;
				break;
			case BAD_ALLOC:
				code = BAD_ALLOC;
				break;
			case BAD_INSTANCE_ID:
				code = BAD_INSTANCE_ID;
				break;
			case BAD_MESSAGE:
				code = BAD_MESSAGE;
				break;
			case BAD_PARAMETER:
				code = BAD_PARAMETER;
				break;
			case BAD_VALUE:
				code = BAD_VALUE;
				break;
			case BAD_VALUE_NAME:
				code = BAD_VALUE_NAME;
				break;
			case BAD_VALUE_TYPE:
				code = BAD_VALUE_TYPE;
				break;
			case BUSY:
				code = BUSY;
				break;
			case IO_ERROR:
				code = IO_ERROR;
				break;
			case OPERATION_FAILED:
				code = OPERATION_FAILED;
				break;
			case OS_FAILED:
				code = OS_FAILED;
				break;
			case PAIRING_AUTHENTICATION:
				code = PAIRING_AUTHENTICATION;
				break;
			case PAIRING_BUSY:
				code = PAIRING_BUSY;
				break;
			case PAIRING_ERROR:
				code = PAIRING_ERROR;
				break;
			case PAIRING_IN_PROGRESS:
				code = PAIRING_IN_PROGRESS;
				break;
			case PAIRING_MAX_PEERS:
				code = PAIRING_MAX_PEERS;
				break;
			case PAIRING_MAX_TRIES:
				code = PAIRING_MAX_TRIES;
				break;
			case PAIRING_UNAVAILABLE:
				code = PAIRING_UNAVAILABLE;
				break;
			case PAIRING_NOT_IN_PROXIMITY:
				code = PAIRING_NOT_IN_PROXIMITY;
				break;
			// This is the one renamed pair: the core name puts MISMATCHED first, while this enum
			// puts PAIRING first.
			case MISMATCHED_PAIRING_IDS:
				code = PAIRING_MISMATCHED_IDS;
				break;
			case OTA_INVALID_IMAGE:
				code = OTA_INVALID_IMAGE;
				break;
			case OTA_INVALID_STATE:
				code = OTA_INVALID_STATE;
				break;
			case OTA_VERIFY_FAILED:
				code = OTA_VERIFY_FAILED;
				break;
			case FLASH_READ:
				code = FLASH_READ;
				break;
			case FLASH_WRITE:
				code = FLASH_WRITE;
				break;
			case UNINITIALIZED:
				code = UNINITIALIZED;
				break;
			case UNKNOWN_ERROR:
				code = UNKNOWN_ERROR;
				break;
			case UNKNOWN_MESSAGE:
				code = UNKNOWN_MESSAGE;
				break;
			case VALUE_IS_READ_ONLY:
				code = VALUE_IS_READ_ONLY;
				break;
			case VALUE_IS_WRITE_ONLY:
				code = VALUE_IS_WRITE_ONLY;
				break;
			default:
				code = ErrorCode.UNKNOWN_ERROR;
				break;
		}
		return code;
	}

	/**
	 * Collapses many IoT results into a few codes: failures to open a conduit or bind a connection
	 * become NOT_CONNECTED, encryption and decrypt failures become ENCRYPTION_FAILED, and unlisted
	 * results become UNKNOWN_ERROR. A null result throws NullPointerException.
	 */
	public static ErrorCode fromCode(com.cyritro.iot.IotResult result)
	{
		ErrorCode code;
		switch (result)
		{
			case AUTH:
				code = ErrorCode.PAIRING_AUTHENTICATION;
				break;
			// These six cases fall through to one code, so a caller cannot tell which open or bind
			// step failed.
			case CONDUIT_OPEN_NO_VALID_NODE:
			case CONDUIT_OPEN_NODE_LIST_EMPTY:
			case CONDUIT_OPEN_NULL_CCID:
			case CONNECTION_NULL_SEND_INTF:
			case CONDUIT_OPEN_OPENING:
			case DEVICE_BIND_NULL_CONNECTION:
				code = ErrorCode.NOT_CONNECTED;
				break;
			// A failed send of the open request is reported as a generic operation failure rather
			// than as NOT_CONNECTED.
			case CONDUIT_OPEN_SEND_FAIL:
				code = ErrorCode.OPERATION_FAILED;
				break;
			case CONDUIT_SEND_NOT_READY:
				code = ErrorCode.NOT_READY;
				break;
			case CONDUIT_SEND_NULL_PACKET:
				code = ErrorCode.NULL_PACKET;
				break;
			case CONDUIT_SEND_UNDEFINED_PACKET:
				code = ErrorCode.BAD_MESSAGE;
				break;
			case CONNECTION_ENCRYPTION_FAILED:
			case DECRYPT:
				code = ErrorCode.ENCRYPTION_FAILED;
				break;
			default:
				code = ErrorCode.UNKNOWN_ERROR;
		}
		return code;
	}
}
