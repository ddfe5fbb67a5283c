/*
 * Command with id 0x15 whose body is the single flag byte given at construction.
 */
package com.cyritro.core.signal;

public final class NetCommand extends IdCommand
{
	private final byte flag;

	public NetCommand(byte flag)
	{
		super(0x15);
		this.flag = flag;
	}

	@Override
	public final MessageType getType()
	{
		return MessageType.NET_COMMAND;
	}

	@Override
	final void writeBody(MessageWriter mw)
	{
		mw.writeByte(this.flag);
	}

}
