/*
 * Sends one NetCommand built from the byte 3 over the given DeviceConnection. When the listener
 * receives a payload, it casts it to GenericResponse and posts a task on the main handler that
 * passes it to the caller's ResponseCallback after responseDelayMs.
 */
package com.cyritro.deltaleakdetector;

import com.a.a.util.TaskExecutor;
import com.cyritro.core.signal.GenericResponse;
import com.cyritro.core.signal.Listener;
import com.cyritro.core.signal.NetCommand;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.units.Payload;

public class DelayedResponder
{
	public interface ResponseCallback
	{
		void onResponse(GenericResponse response);
	}

	/**
	 * Static, so one delay (2000 ms, two seconds) applies to every call; it is counted from when
	 * the response arrives, not from when the command is sent.
	 */
	private static long responseDelayMs = 2000;

	public static void sendWithDelayedResponse( DeviceConnection connection, final ResponseCallback callback )
	{
		connection.sendPacket( new NetCommand((byte) 3), new Listener()
		{
			@Override
			public void handle(Payload payload)
			{
				// The cast throws ClassCastException if the payload is not a GenericResponse, and
				// then the callback is never reached.
				onGenericResponse((GenericResponse) payload);
			}

			public void onGenericResponse(final GenericResponse response)
			{
				// hand the response to the callback only after the delay has passed
				TaskExecutor.getMainHandler().postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						callback.onResponse(response);
					}
				}, responseDelayMs );
			}
		});
	}
}
