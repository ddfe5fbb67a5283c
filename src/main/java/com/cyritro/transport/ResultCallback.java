package com.cyritro.transport;

import com.cyritro.core.signal.Packet;
import com.cyritro.units.UpdateStage;

/**
 * Progress is reported through onValue, and the outcome through onError or onComplete.
 */
public interface ResultCallback
{

	/**
	 * Provides the details of the requested procedure.
	 *
	 * @param stage The current stage of the procedure.
	 * @param value Metric pertaining to the current stage.
	 */
	void onValue(UpdateStage stage, int value);

	/**
	 * Will be called if the procedure failed.
	 */
	void onError(Packet.ErrorCode error);

	/**
	 * Will be called if the procedure was able to complete successfully.
	 */
	void onComplete();

}
