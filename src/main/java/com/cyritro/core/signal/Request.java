/*
 * Base for outgoing messages: subclasses name their MessageType and build the wire bytes in
 * encode, taking the message id from getMessageId.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;

public abstract class Request extends Packet
{
	/**
	 * Read directly by subclass encoders; it stays false unless set.
	 */
	boolean needsAck = false;
	private long messageId = -1;

	/**
	 * The id is drawn from Packet.nextId only on the first call, so ids follow the order of first
	 * use rather than of construction; -1 marks an id not yet assigned.
	 */
	public final long getMessageId()
	{
		if(messageId == -1)
			messageId = Packet.nextId();
		return messageId;
	}

	public abstract MessageType getType();

	public abstract byte[] encode(DeviceConnection resolver);


	public enum MessageType
	{
		CLI,
		COMMAND,
		IDENTIFY,
		NET_COMMAND,
		NET_GET_CONFIG,
		OTA_DOWNLOAD_START,
		OTA_DOWNLOAD_DATA,
		OTA_DOWNLOAD_END,
		OTA_COMMIT,
		OTA_GET_STATUS,
		LOG_GET_CONFIG,
		LOG_SET_CONFIG,
		LOG_START_MONITOR,
		LOG_STOP_MONITOR,
		CMD_WIFI_GET_CONFIG,
		CMD_WIFI_SET_CONFIG,
		CMD_GET_ID,
		DISCOVERY,
		PAIR_SETUP_START,
		PAIR_SETUP_EXCHANGE,
		PAIR_SETUP_VERIFY,
		PAIR_VERIFY_START,
		PAIR_VERIFY_FINISH,
		LIST_PAIRINGS,
		ADD_PAIRING,
		REMOVE_PAIRING,
		READ,
		WRTIE,
		CUSTOM,
		UNKNOWN
	}
}
