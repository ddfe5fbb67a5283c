/*
 * Bodiless command with id 0xD; its encoding is just the IdCommand header.
 */
package com.cyritro.core.signal;

public final class OtaCommitCommand extends IdCommand
{
	public OtaCommitCommand()
	{
		super(0xD);
	}

	@Override
	public final MessageType getType()
	{
		return MessageType.OTA_COMMIT;
	}

}
