/*
 * Command with id 0x1 that may append an optional binary payload after the IdCommand header
 * fields.
 */
package com.cyritro.core.signal;

public final class GetIdCommand extends IdCommand
{
	private byte[] payload;

	public GetIdCommand()
	{
		super(0x1);
	}

	public GetIdCommand(byte[] payload)
	{
		super(0x1);
		this.payload = payload;
	}

	@Override
	void writeBody(MessageWriter mw)
	{
		// A null or empty payload writes nothing, so the encoding then matches the no-argument
		// form.
		if(payload != null && payload.length > 0)
			mw.writeBinary(payload);
	}

	@Override
	public final MessageType getType()
	{
		return MessageType.CMD_GET_ID;
	}
}
