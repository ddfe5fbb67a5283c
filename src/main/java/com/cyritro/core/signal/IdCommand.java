/*
 * Base command whose encode writes a fixed header of byte 0x1, the lazily assigned message id, the
 * ack flag and the command id, then lets subclasses append their own fields through writeBody.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;

public class IdCommand extends Request
{
	private final long commandId;

	public IdCommand(long commandId)
	{
		this.commandId = commandId;
	}

	@Override
	public MessageType getType()
	{
		return MessageType.COMMAND;
	}

	@Override
	public byte[] encode(DeviceConnection resolver)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeByte((byte)0x1);
		mw.writeLong(getMessageId());
		mw.writeBoolean(this.needsAck);
		mw.writeLong(this.commandId);
		writeBody(mw);
		return mw.toByteArray();
	}

	/**
	 * Empty by default, so a plain IdCommand encodes only the header fields.
	 */
	void writeBody(MessageWriter mw)
	{

	}
}
