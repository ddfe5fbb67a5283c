/*
 * One-shot socket callback for an auth exchange. Once connected, it posts initialBytes to the
 * manager's worker; the first reply is wrapped as an AuthPayload, passed to the manager with
 * authMessage, and the socket is torn down.
 */
package com.cyritro.transport;

import com.cyritro.core.signal.AuthMessage;

class HandshakeCallback implements WifiSocket.SocketCallback
{

	WifiSocket socket;
	byte[] initialBytes;
	AuthMessage authMessage;

	@Override
	public final void onConnected()
	{
		socket.manager.postToWorker(new Runnable()
		{
			@Override
			public void run()
			{
				socket.sendBytes(initialBytes);
			}
		});
	}

	@Override
	public final void onReconnecting()
	{
	}

	@Override
	public final void onReconnected()
	{
	}

	@Override
	public final void onDisconnected()
	{
	}

	/**
	 * Returning false ends WifiSocket.handleRead's read loop, and clearing reconnectListener sends
	 * any later data back to the socket's main listener.
	 */
	@Override
	public final boolean onData(byte[] data)
	{
		AuthMessage.AuthPayload payload = new AuthMessage.AuthPayload(data);
		socket.manager.notifyListener(authMessage, payload);
		socket.teardown(this, false);
		socket.reconnectListener = null;
		return false;
	}

}
