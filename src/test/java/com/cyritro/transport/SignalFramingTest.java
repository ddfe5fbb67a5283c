package com.cyritro.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyritro.core.signal.GetIdCommand;
import com.cyritro.core.signal.MessageFactory;
import com.cyritro.core.signal.Packet;
import com.cyritro.core.signal.Response;
import com.cyritro.core.signal.ResponseParser;
import com.cyritro.deltaleakdetector.security.NetworkEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** The signal framing, its reassembly from transport chunks, and the attribute database of a discovery reply. */
@RunWith(RobolectricTestRunner.class)
public class SignalFramingTest
{
	private DeviceConnection connection;

	@Before
	public void setUp()
	{
		DeviceManager manager = Frames.manager();
		connection = new DeviceConnection(manager, new NoOpSession(), "AA:BB:CC:DD:EE:FF", "Delta");
	}

	@Test
	public void requestIsFramedAndRepliesAndNotificationsParse() throws Exception
	{
		GetIdCommand request = new GetIdCommand();
		byte[] sent = request.encode(connection);
		// CE "GIP1", then CE and the total length including these ten bytes.
		assertArrayEquals(new byte[] {(byte) 0xCE, 0x47, 0x49, 0x50, 0x31, (byte) 0xCE}, Arrays.copyOf(sent, 6));
		assertEquals(sent.length, ByteBuffer.wrap(sent, 6, 4).getInt());
		MessageUnpacker u = MessagePack.newDefaultUnpacker(sent, 10, sent.length - 10);
		assertEquals(1, u.unpackInt());
		assertEquals(request.getMessageId(), u.unpackLong());
		assertFalse(u.unpackBoolean());
		assertEquals(1L, u.unpackLong());

		Response ok = MessageFactory.createGetIdResponse(Frames.packet(1, request.getMessageId(), 0, p -> p.packString("detector")));
		assertTrue(ok.isSuccess());
		Response refused = MessageFactory.createPairSetupStartResponse(Frames.packet(12, 2, 0x8018, null));
		assertFalse(refused.isSuccess());
		assertEquals(Packet.ErrorCode.PAIRING_NOT_IN_PROXIMITY, refused.getErrorCode());

		byte[] scan = Frames.packet(9, 0, 2, p -> p.packArrayHeader(1).packArrayHeader(5)
			.packLong(1).packString("home").packLong(4).packLong(10).packLong(20));
		List<NetworkEntry> networks = ResponseParser.parseEntries(scan);
		assertEquals("home", networks.get(0).getName());
		assertEquals(20L, networks.get(0).getLastSeen());
	}

	@Test
	public void chunksReassembleIntoOneMessageAndExtraBytesAreDropped() throws Exception
	{
		byte[] reply = Frames.packet(1, 7, 0, p -> p.packString("a fairly long identifier string"));
		DeviceConnection.MessageAssembler m = connection.accumulate(null, Arrays.copyOfRange(reply, 0, 12));
		assertFalse(m.complete);
		m = connection.accumulate(m, Arrays.copyOfRange(reply, 12, 30));
		assertFalse(m.complete);
		byte[] last = Arrays.copyOf(Arrays.copyOfRange(reply, 30, reply.length), reply.length - 30 + 3);
		m = connection.accumulate(m, last);
		assertTrue(m.complete);
		assertArrayEquals(reply, m.buffer.drain());

		// A complete assembler means the next chunk starts a new message.
		DeviceConnection.MessageAssembler next = connection.accumulate(m, reply);
		assertTrue(next != m && next.complete);
	}

	@Test
	public void discoveryReplyBuildsTheAttributeDatabase() throws Exception
	{
		final byte[] serviceType = {(byte) 0xCD, 0x00, 0x3E};
		final byte[] charType = {(byte) 0xCD, 0x00, 0x23};
		byte[] reply = Frames.packet(3, 1, 0, p -> {
			p.packMapHeader(1).packInt(1).packArrayHeader(1).packMapHeader(2).packInt(4).packLong(1).packInt(2)
				.packArrayHeader(1).packMapHeader(3).packInt(4).packLong(9);
			p.packInt(5).flush();
			p.addPayload(serviceType);
			p.packInt(3).packArrayHeader(1).packMapHeader(4).packInt(4).packLong(10);
			p.packInt(5).flush();
			p.addPayload(charType);
			p.packInt(9).packArrayHeader(2).packLong(6).packString("1.0.20")
				.packInt(10).packMapHeader(2).packInt(11).packString("fw").packInt(16).packLong(1);
		});
		DeviceRecord accessory = MessageFactory.createDiscoveryResponse(connection, reply).getAccessories().iterator().next();
		assertEquals(1L, accessory.getTimestamp());
		Characteristic service = accessory.getServices().iterator().next();
		assertEquals(BleUuids.shortUuid3E, service.getUuid());
		assertEquals(9L, service.getHandle());
		Attribute version = service.findDescriptor(BleUuids.shortUuid23);
		assertEquals("1.0.20", version.getStringValue());
		assertEquals(10L, version.getKey());
	}
}
