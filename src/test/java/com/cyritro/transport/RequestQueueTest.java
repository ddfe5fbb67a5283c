package com.cyritro.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyritro.core.signal.GetIdCommand;
import com.cyritro.core.signal.IdCommand;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.ResponseCallback;
import com.cyritro.core.signal.SimpleResponse;
import com.cyritro.units.Percent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One request in flight at a time, replies matched in order, and a request without a reply expiring. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest
{
	/** Records what the connection writes; the test feeds replies in through handleData. */
	private static final class Channel extends BaseChannel
	{
		final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());

		@Override public TransportType getState() { return TransportType.WIFI; }
		@Override public boolean canHandle(ConnectAttemptHandler state) { return true; }
		@Override public void handle(ConnectAttemptHandler state) {}
		@Override public int getPriority() { return 0; }
		@Override public Percent getChannel() { return null; }
		@Override public void write(byte[] payload) { written.add(payload); }
		@Override public void close() {}
		@Override public void initialize(DeviceConnection owner) {}
		@Override public boolean isActive() { return false; }
	}

	@Test
	public void requestsGoOneAtATimeAndRepliesMatchInOrder() throws Exception
	{
		DeviceManager manager = Frames.manager();
		Channel channel = new Channel();
		DeviceConnection connection = new DeviceConnection(manager, channel, "AA:BB:CC:DD:EE:01", "Delta");
		connection.getStates().add(ConnectionState.CONNECTED);
		final List<SimpleResponse> first = new ArrayList<>(), second = new ArrayList<>();
		GetIdCommand getId = new GetIdCommand();
		connection.sendPacket(getId, (ResponseCallback) first::add);
		connection.sendPacket(new IdCommand(7L), (ResponseCallback) second::add);

		// Queuing happens on the manager's worker thread.
		for (int i = 0; i < 100 && channel.written.isEmpty(); i++)
		{
			Thread.sleep(10);
			connection.onTick(1000L);
		}
		Thread.sleep(50);
		connection.onTick(1010L);
		assertEquals(1, channel.written.size());

		channel.handleData(Frames.packet(1, getId.getMessageId(), 0, p -> p.packString("detector")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, first.size());
		assertTrue(first.get(0).isSuccess());
		assertTrue(second.isEmpty());

		connection.onTick(2000L);
		assertEquals(2, channel.written.size());
		connection.onTick(2000L + manager.getPlatform().timeout.getMillis());
		assertEquals(Packet.ErrorCode.TIMED_OUT, second.get(0).getErrorCode());
	}
}
