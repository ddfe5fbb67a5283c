/*
 * Callback that receives one payload of its declared Payload subtype.
 */
package com.cyritro.units;

public interface PayloadHandler<T extends Payload>
{
	void handle(T payload);
}
