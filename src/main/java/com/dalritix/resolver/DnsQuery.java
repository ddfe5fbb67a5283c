package com.dalritix.resolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves one DNS-SD service label (i.e. "Name._hap._tcp.local") by multicast DNS: asks for its
 * SRV and TXT records and for the address of the SRV target, and gathers the answers.
 */
public final class DnsQuery {
	static final int TYPE_A = 1;
	static final int TYPE_TXT = 16;
	static final int TYPE_SRV = 33;
	private static final int CLASS_IN = 1;
	/** Asks responders to answer by unicast to the query's port. */
	private static final int UNICAST_RESPONSE = 0x8000;
	private static final String MDNS_GROUP = "224.0.0.251";
	private static final int MDNS_PORT = 5353;

	/**
	 * What the answers said about one service; fields stay null (port 0) until their record
	 * arrives.
	 */
	public static final class ServiceData {
		/** The service label, from the SRV record's owner name. */
		public String name;
		/** The host the SRV record points at. */
		public String host;
		public int port;
		/** The host's IPv4 address, dotted. */
		public String address;
		public Map<String, String> txt;

		boolean isComplete() {
			return name != null && txt != null && address != null;
		}
	}

	private DnsQuery() {
	}

	/**
	 * Throws SocketTimeoutException when the answers are not all in within timeoutMillis.
	 */
	public static ServiceData resolve(String serviceLabel, int timeoutMillis) throws IOException {
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		final ServiceData data = new ServiceData();
		final InetAddress group = InetAddress.getByName(MDNS_GROUP);
		DatagramSocket socket = new DatagramSocket();
		try {
			byte[] query = query(serviceLabel, TYPE_SRV, TYPE_TXT);
			socket.send(new DatagramPacket(query, query.length, group, MDNS_PORT));
			boolean askedAddress = false;
			byte[] buffer = new byte[9000];
			while (!data.isComplete()) {
				int left = (int) (deadline - System.currentTimeMillis());
				if (left <= 0) throw new SocketTimeoutException("no answer for " + serviceLabel);
				socket.setSoTimeout(left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				parse(packet.getData(), packet.getLength(), serviceLabel, data);
				if (data.host != null && data.address == null && !askedAddress) {
					query = query(data.host, TYPE_A);
					socket.send(new DatagramPacket(query, query.length, group, MDNS_PORT));
					askedAddress = true;
				}
			}
			return data;
		} finally {
			socket.close();
		}
	}

	static byte[] query(String name, int... types) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, types.length);
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, 0);
		for (int type : types) {
			for (String part : name.split("\\.")) {
				if (part.isEmpty()) continue;
				byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
				out.write(bytes.length);
				out.write(bytes, 0, bytes.length);
			}
			out.write(0);
			writeShort(out, type);
			writeShort(out, CLASS_IN | UNICAST_RESPONSE);
		}
		return out.toByteArray();
	}

	/**
	 * Takes from one response the records about the label and its SRV target into data. Records
	 * about other names are skipped; a malformed message throws IOException.
	 */
	static void parse(byte[] msg, int length, String serviceLabel, ServiceData data) throws IOException {
		try {
			int[] pos = {12};
			int questions = readShort(msg, 4);
			int records = readShort(msg, 6) + readShort(msg, 8) + readShort(msg, 10);
			for (int i = 0; i < questions; i++) {
				readName(msg, pos);
				pos[0] += 4;
			}
			for (int i = 0; i < records && pos[0] < length; i++) {
				String owner = readName(msg, pos);
				int type = readShort(msg, pos[0]);
				int dataLength = readShort(msg, pos[0] + 8);
				int start = pos[0] + 10;
				pos[0] = start + dataLength;
				if (pos[0] > length) throw new IOException("record past the end of the message");
				if (type == TYPE_SRV && sameName(owner, serviceLabel)) {
					data.name = owner;
					data.port = readShort(msg, start + 4);
					data.host = readName(msg, new int[] {start + 6});
				} else if (type == TYPE_TXT && sameName(owner, serviceLabel)) {
					data.txt = readTxt(msg, start, start + dataLength);
				} else if (type == TYPE_A && dataLength == 4 && data.host != null && sameName(owner, data.host)) {
					data.address = (msg[start] & 0xff) + "." + (msg[start + 1] & 0xff) + "."
							+ (msg[start + 2] & 0xff) + "." + (msg[start + 3] & 0xff);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException("truncated DNS message", e);
		}
	}

	private static boolean sameName(String a, String b) {
		return trimDot(a).equalsIgnoreCase(trimDot(b));
	}

	private static String trimDot(String name) {
		return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
	}

	/** Reads a possibly compressed name at pos[0] and moves pos[0] past it. */
	private static String readName(byte[] msg, int[] pos) throws IOException {
		StringBuilder name = new StringBuilder();
		int p = pos[0];
		int jumps = 0;
		boolean jumped = false;
		while (true) {
			int len = msg[p] & 0xff;
			if (len == 0) {
				if (!jumped) pos[0] = p + 1;
				break;
			}
			if ((len & 0xc0) == 0xc0) {
				if (++jumps > 64) throw new IOException("name compression loop");
				if (!jumped) pos[0] = p + 2;
				jumped = true;
				p = ((len & 0x3f) << 8) | (msg[p + 1] & 0xff);
				continue;
			}
			if (name.length() > 0) name.append('.');
			name.append(new String(msg, p + 1, len, StandardCharsets.UTF_8));
			p += len + 1;
		}
		return name.toString();
	}

	/** Each TXT string is key=value, or a bare key with an empty value. */
	private static Map<String, String> readTxt(byte[] msg, int start, int end) {
		Map<String, String> entries = new HashMap<String, String>();
		int p = start;
		while (p < end) {
			int len = msg[p] & 0xff;
			String entry = new String(msg, p + 1, len, StandardCharsets.UTF_8);
			int eq = entry.indexOf('=');
			if (eq > 0) entries.put(entry.substring(0, eq), entry.substring(eq + 1));
			else if (!entry.isEmpty()) entries.put(entry, "");
			p += len + 1;
		}
		return entries;
	}

	private static int readShort(byte[] msg, int p) {
		return ((msg[p] & 0xff) << 8) | (msg[p + 1] & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}
}
