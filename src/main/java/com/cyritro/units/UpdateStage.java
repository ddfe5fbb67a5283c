/*
 * Firmware update stages with numeric codes; fromCode scans every constant and returns UNKNOWN for
 * any code with no match.
 */
package com.cyritro.units;

public enum UpdateStage
{
	IDLEING(0), DOWNLOADING(1), ERASING(2), WRITING(3), VERIFYING(4), UNKNOWN(-1);
	
	private final int	code;
	
	private UpdateStage(int code)
	{
		this.code = code;
	}
	
	public static UpdateStage fromCode(int code)
	{
		for(UpdateStage status : UpdateStage.values())
		{
			if( status.code == code )  return status;
		}
		
		return UpdateStage.UNKNOWN;
	}
}
