/*
 * Bodiless command with id 0x13; its encoding is just the IdCommand header.
 */
package com.cyritro.core.signal;

public final class NetGetConfigCommand extends IdCommand
{

	public NetGetConfigCommand()
	{
		super(0x13);
	}

	@Override
	public final MessageType getType()
	{
		return MessageType.NET_GET_CONFIG;
	}

}
