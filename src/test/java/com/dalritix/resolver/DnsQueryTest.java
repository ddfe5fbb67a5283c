package com.dalritix.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DnsQueryTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Test
	public void readsSrvTxtAndAddressThroughCompressedNames() throws IOException {
		u16(0); u16(0x8400); u16(0); u16(3); u16(0); u16(0);
		// SRV of the label (owner at offset 12), target Delta-1.local
		labels("Delta LD", "_hap", "_tcp", "local");
		int local = out.size() - 7;
		record(DnsQuery.TYPE_SRV);
		int target = out.size() + 2 + 6;
		byte[] srv = {0, 0, 0, 0, (byte) 0xC3, 0x58, 7, 'D', 'e', 'l', 't', 'a', '-', '1', (byte) 0xC0, (byte) local};
		u16(srv.length); out.write(srv, 0, srv.length);
		// TXT of the label, owner compressed to offset 12
		pointer(12);
		record(DnsQuery.TYPE_TXT);
		byte[] txt = {6, 'i', 'd', '=', 'A', 'B', 'C', 4, 's', 'f', '=', '1'};
		u16(txt.length); out.write(txt, 0, txt.length);
		// A of the target, owner compressed to the name inside the SRV data
		pointer(target);
		record(DnsQuery.TYPE_A);
		u16(4); out.write(new byte[] {127, 0, 0, 2}, 0, 4);

		byte[] msg = out.toByteArray();
		DnsQuery.ServiceData data = new DnsQuery.ServiceData();
		DnsQuery.parse(msg, msg.length, "Delta LD._hap._tcp.local.", data);

		assertEquals("Delta LD._hap._tcp.local", data.name);
		assertEquals(50008, data.port);
		assertEquals("Delta-1.local", data.host);
		assertEquals("127.0.0.2", data.address);
		assertEquals("ABC", data.txt.get("id"));
		assertTrue(data.isComplete());
	}

	@Test
	public void skipsRecordsOfOtherServicesAndRejectsTruncatedMessages() throws IOException {
		u16(0); u16(0x8400); u16(0); u16(1); u16(0); u16(0);
		labels("Other", "_hap", "_tcp", "local");
		record(DnsQuery.TYPE_TXT);
		u16(3); out.write(new byte[] {2, 'a', 'b'}, 0, 3);
		byte[] msg = out.toByteArray();
		DnsQuery.ServiceData data = new DnsQuery.ServiceData();
		DnsQuery.parse(msg, msg.length, "Delta LD._hap._tcp.local", data);
		assertNull(data.txt);

		try {
			DnsQuery.parse(msg, msg.length - 2, "Other._hap._tcp.local", data);
			throw new AssertionError("a record past the end must fail");
		} catch (IOException expected) {
		}
	}

	private void labels(String... parts) {
		for (String part : parts) {
			out.write(part.length());
			out.write(part.getBytes(), 0, part.length());
		}
		out.write(0);
	}

	private void pointer(int offset) {
		out.write(0xC0 | (offset >> 8));
		out.write(offset & 0xff);
	}

	private void record(int type) {
		u16(type); u16(1); u16(0); u16(120);
	}

	private void u16(int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}
}
