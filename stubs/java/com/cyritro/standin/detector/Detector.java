// Stand-in for the detector (the device the app sets up): a plain in-process device that speaks
// the app's protocol as the app's code defines it. It advertises through the BLE library
// stand-in (PeripheralRegistry) and listens on TCP at its Wi-Fi address, port 50008 (the port
// WifiSocket dials). It keeps an attribute database (accessory 1: the 3dbaf6NN and c05cffNN
// characteristics), pairings, a Wi-Fi configuration, and the firmware image it was sent.
package com.cyritro.standin.detector;

import com.cyritro.sweetblue.BlePeripheral;
import com.cyritro.sweetblue.PeripheralRegistry;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Detector implements BlePeripheral
{
	/** Wi-Fi security codes, as the app's WifiSecurity and scan entries carry them. */
	public static final int OPEN = 0, WPA_TKIP = 0x200002, WPA_AES = 0x200004, WPA2_TKIP = 0x400002, WPA2_AES = 0x400004, WPA2_MIXED = 0x400006;
	/** The TCP port the app dials. */
	public static final int PORT = 50008;
	public static final UUID SERVICE = UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");
	static final UUID WRITE = UUID.fromString("47495078-0002-491E-B9A4-F85CD01C3698");
	static final UUID NOTIFY = UUID.fromString("47495078-0003-491E-B9A4-F85CD01C3698");
	public static final UUID DEVICE_INFO = delta(1), DEVICE_ID = delta(2), NAME = delta(3), VERSION = delta(8), ENDPOINT = delta(0x0A), ACCOUNT_CODE = delta(0x0B);
	public static final UUID SENSORS = other(1), BATTERY = other(3), LOW_TEMP = other(5), HIGH_TEMP = other(6), TEMPERATURE = other(7);

	static final int UNINITIALIZED = 0x8001, ACCESS_DENIED = 0x8002, UNKNOWN_MESSAGE = 0x8009, BAD_VALUE_TYPE = 0x800A,
		READ_ONLY = 0x800D, BAD_PARAMETER = 0x800F, BAD_INSTANCE_ID = 0x8010, PAIRING_ERROR = 0x8011,
		PAIRING_AUTHENTICATION = 0x8012, OTA_INVALID_STATE = 0x8019, OTA_INVALID_IMAGE = 0x801A;
	private static final int CONFIGURED = 1, JOINED = 4, LINKUP = 8, REACHABLE = 16;
	private static final int COMMAND = 1, DISCOVERY = 3, READ = 5, WRITE_VALUES = 7, AID = 1;

	public static UUID delta(int n)
	{
		return UUID.fromString(String.format("3dbaf6%02x-0405-4595-9a9d-14c6fd8b527b", n));
	}

	public static UUID other(int n)
	{
		return UUID.fromString(String.format("c05cff%02x-e9bc-4744-891c-6ffd1c9a3779", n));
	}

	private static final class Network
	{
		final String ssid, password;
		final int security, rssi, channel;

		Network(String ssid, int security, String password, int rssi, int channel)
		{
			this.ssid = ssid;
			this.security = security;
			this.password = password;
			this.rssi = rssi;
			this.channel = channel;
		}
	}

	/** One characteristic of the database; its iid is its service's (16 or 32) plus its NN. */
	private static final class Chr
	{
		final UUID service, type;
		final long iid;
		final String name;
		final boolean writable;
		Object value;

		Chr(UUID service, int n, String name, boolean writable, Object value)
		{
			this.service = service;
			this.type = service.equals(DEVICE_INFO) ? delta(n) : other(n);
			this.iid = (service.equals(DEVICE_INFO) ? 16 : 32) + n;
			this.name = name;
			this.writable = writable;
			this.value = value;
		}
	}

	final SecureRandom random = new SecureRandom();
	final Ed25519PrivateKeyParameters longTermKey = new Ed25519PrivateKeyParameters(random);
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Detector timer");
		t.setDaemon(true);
		return t;
	});
	private final List<Chr> database = new ArrayList<>();
	private final Map<String, Network> networks = new LinkedHashMap<>();
	private final Map<String, byte[]> controllers = new LinkedHashMap<>();
	private final List<TcpLink> tcp = new ArrayList<>();
	private String pairingId, setupCode = "000-99-000", certificateArn;
	private InetAddress wifiAddress;
	private ServerSocket server;
	private BleLink ble;
	private long notifications;
	// Wi-Fi: the configuration the phone sent, the status bits, the network joined
	private String ssid = "", password = "", joined;
	private int security, status;
	// firmware: the download under way, the version it carries, the last image received whole
	private byte[] image, received;
	private int written;
	private long stagedVersion;
	private boolean downloaded;

	/**
	 * Defaults: "Delta Leak Detector", id D0:1E:7A:00:00:01, setup code 000-99-000, battery 90 %,
	 * version 1.0.17, thresholds 0 (unset), networks "DeltaHome" (WPA2 AES, "leakfree123",
	 * -52 dBm), "Neighbours" (WPA2 mixed, "not-yours", -78 dBm), "Guest" (open, -67 dBm).
	 */
	public Detector()
	{
		Object[][] rows = {
			{DEVICE_INFO, 2, "Device ID", false, ""}, {DEVICE_INFO, 3, "Name", true, "Delta Leak Detector"},
			{DEVICE_INFO, 5, "Manufacturer", false, "Delta"}, {DEVICE_INFO, 6, "Model", false, "DLD-100"},
			{DEVICE_INFO, 7, "Serial Number", false, ""}, {DEVICE_INFO, 8, "Firmware Version", false, "1.0.17"},
			{DEVICE_INFO, 9, "Hardware Revision", false, "1.0"}, {DEVICE_INFO, 0x0A, "Endpoint", true, ""},
			{DEVICE_INFO, 0x0B, "Account Code", true, ""}, {SENSORS, 3, "Battery Level", false, 90L},
			{SENSORS, 5, "Low Temperature Limit", true, 0L}, {SENSORS, 6, "High Temperature Limit", true, 0L},
			{SENSORS, 7, "Temperature", false, 68L}};
		for (Object[] r : rows) database.add(new Chr((UUID) r[0], (Integer) r[1], (String) r[2], (Boolean) r[3], r[4]));
		setPairingId("D0:1E:7A:00:00:01");
		try
		{
			setWifiAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 2}));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		addNetwork("DeltaHome", WPA2_AES, "leakfree123", -52);
		addNetwork("Neighbours", WPA2_MIXED, "not-yours", -78);
		addNetwork("Guest", OPEN, "", -67);
	}

	// -------- whoever starts it: settings, start and stop, what it recorded

	/** The 6-byte id it advertises and pairs under, "AA:BB:CC:DD:EE:FF"; also its device id and serial. */
	public synchronized Detector setPairingId(String id)
	{
		pairingId = id.toUpperCase();
		String hex = pairingId.replace(":", "");
		chr(DEVICE_ID).value = hex;
		chr(delta(7)).value = hex;
		return this;
	}

	public synchronized Detector setName(String name)
	{
		chr(NAME).value = name;
		return this;
	}

	public synchronized Detector setSetupCode(String code)
	{
		setupCode = code;
		return this;
	}

	public synchronized Detector setBattery(int percent)
	{
		chr(BATTERY).value = (long) percent;
		return this;
	}

	public synchronized Detector setVersion(String version)
	{
		chr(VERSION).value = version;
		return this;
	}

	/** The certificate ARN command 1000 answers; by default one made from the pairing id. */
	public synchronized Detector setCertificateArn(String arn)
	{
		certificateArn = arn;
		return this;
	}

	/** A network it sees (on channel 6); password is what joining it takes. */
	public synchronized Detector addNetwork(String ssid, int security, String password, int rssiDbm)
	{
		networks.put(ssid, new Network(ssid, security, password, rssiDbm, 6));
		return this;
	}

	/** Its address once on Wi-Fi (127.0.0.2 unless set; the app refuses 127.0.0.1); set before start. */
	public synchronized Detector setWifiAddress(InetAddress address)
	{
		wifiAddress = address;
		return this;
	}

	/** Sets any characteristic's value (String or Long, as the database holds it). */
	public synchronized Detector setValue(UUID characteristic, Object value)
	{
		chr(characteristic).value = value;
		return this;
	}

	/** Advertises over the BLE stand-in and listens on TCP at its Wi-Fi address, port 50008. */
	public void start() throws IOException
	{
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(wifiAddress, PORT));
		synchronized (this)
		{
			server = s;
		}
		Thread t = new Thread(() -> accept(s), "Detector TCP " + pairingId);
		t.setDaemon(true);
		t.start();
		PeripheralRegistry.advertise(this);
	}

	/** Stops advertising, closes the TCP side and drops the phone's links. */
	public void stop()
	{
		PeripheralRegistry.stopAdvertising(this);
		synchronized (this)
		{
			try
			{
				if (server != null) server.close();
			}
			catch (IOException ignored)
			{
			}
			server = null;
			for (TcpLink l : new ArrayList<>(tcp)) l.drop();
			if (ble != null) ble.drop();
		}
	}

	public synchronized String getPairingId()
	{
		return pairingId;
	}

	@Override
	public synchronized String getName()
	{
		return (String) chr(NAME).value;
	}

	/** A characteristic's value now, e.g. what the phone wrote. */
	public synchronized Object getValue(UUID characteristic)
	{
		return chr(characteristic).value;
	}

	/** The network it joined, or null. */
	public synchronized String getJoinedNetwork()
	{
		return joined;
	}

	/** The phones (pairing ids) paired with it. */
	public synchronized Set<String> getControllers()
	{
		return new LinkedHashSet<>(controllers.keySet());
	}

	/** The last firmware image received whole (OTA start, data, end), or null. */
	public synchronized byte[] getReceivedImage()
	{
		return received == null ? null : received.clone();
	}

	// -------- the BLE side (calls come on the BLE library's update thread)

	@Override
	public synchronized String getMacAddress()
	{
		return pairingId;
	}

	@Override
	public List<UUID> getAdvertisedServices()
	{
		return Collections.singletonList(SERVICE);
	}

	@Override
	public synchronized Map<UUID, byte[]> getServiceData()
	{
		return Collections.singletonMap(SERVICE, idBytes());
	}

	@Override
	public int getRssi()
	{
		return -58;
	}

	@Override
	public synchronized boolean onConnect(Central central)
	{
		if (ble != null) return false;
		ble = new BleLink(central);
		return true;
	}

	@Override
	public synchronized void onDisconnect()
	{
		if (ble != null) ble.closed();
		ble = null;
	}

	/** The notify characteristic reads as [length][up to 255 bytes] of what is waiting, [0] when nothing is. */
	@Override
	public synchronized byte[] onRead(UUID service, UUID characteristic)
	{
		return ble != null && NOTIFY.equals(characteristic) ? ble.read() : null;
	}

	/** Each write to the write characteristic is one whole (sealed) packet. */
	@Override
	public synchronized boolean onWrite(UUID service, UUID characteristic, byte[] value)
	{
		if (ble == null || !WRITE.equals(characteristic)) return false;
		BleLink l = ble;
		l.replying = true;
		l.receive(value);
		l.replying = false;
		return true;
	}

	private final class BleLink extends Link
	{
		private final Central central;
		private final ArrayDeque<byte[]> out = new ArrayDeque<>();
		private int at;
		boolean replying;

		BleLink(Central central)
		{
			super(Detector.this);
			this.central = central;
		}

		/** The phone reads after each write; anything else waiting is announced with an empty notification. */
		@Override void write(byte[] bytes)
		{
			if (out.isEmpty() && !replying) central.notify(SERVICE, NOTIFY, new byte[0]);
			out.add(bytes);
		}

		@Override void drop()
		{
			closed();
			central.disconnect();
		}

		/** Reads never run past one packet: the phone stops reading when a packet is complete. */
		byte[] read()
		{
			byte[] head = out.peek();
			if (head == null) return new byte[1];
			int n = Math.min(255, head.length - at);
			byte[] chunk = new byte[n + 1];
			chunk[0] = (byte) n;
			System.arraycopy(head, at, chunk, 1, n);
			at += n;
			if (at == head.length)
			{
				out.poll();
				at = 0;
				if (!out.isEmpty()) central.notify(SERVICE, NOTIFY, new byte[0]);
			}
			return chunk;
		}
	}

	// -------- the TCP side

	private void accept(ServerSocket s)
	{
		while (true)
		{
			Socket socket;
			try
			{
				socket = s.accept();
			}
			catch (IOException e)
			{
				return;
			}
			synchronized (this)
			{
				TcpLink l = new TcpLink(socket);
				// Off the network, nothing reaches it.
				if (joined == null) l.drop();
				else
				{
					tcp.add(l);
					Thread t = new Thread(l, "Detector TCP link");
					t.setDaemon(true);
					t.start();
				}
			}
		}
	}

	private final class TcpLink extends Link implements Runnable
	{
		private final Socket socket;

		TcpLink(Socket socket)
		{
			super(Detector.this);
			this.socket = socket;
		}

		@Override void write(byte[] bytes)
		{
			try
			{
				socket.getOutputStream().write(bytes);
			}
			catch (IOException e)
			{
				drop();
			}
		}

		@Override void drop()
		{
			closed();
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}

		@Override public void run()
		{
			byte[] buf = new byte[4096];
			try (InputStream in = socket.getInputStream())
			{
				for (int n; (n = in.read(buf)) > 0; )
				{
					synchronized (Detector.this)
					{
						receive(Arrays.copyOf(buf, n));
					}
				}
			}
			catch (IOException ignored)
			{
			}
			synchronized (Detector.this)
			{
				drop();
				tcp.remove(this);
			}
		}
	}

	// -------- requests other than pairing (called by a Link, holding the lock)

	synchronized String setupCode()
	{
		return setupCode;
	}

	byte[] publicKey()
	{
		return longTermKey.generatePublicKey().getEncoded();
	}

	synchronized void paired(String controller, byte[] key)
	{
		controllers.put(controller, key);
	}

	synchronized void unpaired(String controller)
	{
		controllers.remove(controller);
	}

	synchronized byte[] controllerKey(String controller)
	{
		return controllers.get(controller);
	}

	/** Only GET_ID is answered before pair-verify has encrypted the link. */
	synchronized byte[] answer(Link link, int type, long id, MessageUnpacker u) throws IOException
	{
		long command = type == COMMAND ? u.unpackLong() : -1;
		if (!link.encrypted() && command != 1) return Wire.reply(type, id, false, ACCESS_DENIED, null);
		switch (type)
		{
			case COMMAND:
				return command(link, id, (int) command, u);
			case DISCOVERY:
				return Wire.reply(type, id, true, 0, this::database);
			case READ:
			case WRITE_VALUES:
			{
				int n = u.unpackArrayHeader();
				final List<Object[]> entries = new ArrayList<>();
				for (int i = 0; i < n; i++)
				{
					u.unpackArrayHeader();
					long aid = u.unpackLong(), iid = u.unpackLong();
					u.unpackLong();
					Chr c = aid == AID ? chr(iid) : null;
					if (type == READ) entries.add(c == null ? new Object[] {aid, iid, (long) BAD_INSTANCE_ID} : new Object[] {aid, iid, 0L, typeCode(c.value), c.value});
					else
					{
						u.unpackLong();
						entries.add(new Object[] {aid, iid, (long) write(c, value(u))});
					}
				}
				return Wire.reply(type, id, true, 0, p -> {
					p.packArrayHeader(entries.size());
					for (Object[] e : entries)
					{
						p.packArrayHeader(e.length);
						for (Object o : e) value(p, o);
					}
				});
			}
			default:
				return Wire.reply(type, id, true, UNKNOWN_MESSAGE, null);
		}
	}

	private byte[] command(final Link link, long id, int command, MessageUnpacker u) throws IOException
	{
		final Network on = joined == null ? null : networks.get(joined);
		int result = 0;
		Wire.Body body = null;
		switch (command)
		{
			case 0x01: // GET_ID (an MTU probe's padding is left unread)
				final String name = getName();
				body = p -> p.packString(name);
				break;
			case 0x03: // Wi-Fi status: status bits, ssid, security, rssi, 0, channel, rssi
				final long st = status, sec = security, rssi = on == null ? 0 : on.rssi, ch = on == null ? 0 : on.channel;
				final String configured = ssid;
				body = p -> p.packLong(st).packString(configured).packLong(sec).packLong(rssi).packLong(0).packLong(ch).packLong(rssi);
				break;
			case 0x04: // Wi-Fi config: ssid, security, password; off any network until told to join
				ssid = u.unpackString();
				security = u.unpackInt();
				password = u.unpackString();
				status = CONFIGURED;
				joined = null;
				break;
			case 0x05: // Wi-Fi scan: what it sees follows as notifications
				final List<Network> seen = new ArrayList<>(networks.values());
				TIMER.schedule(() -> scanned(link, seen), 100, TimeUnit.MILLISECONDS);
				break;
			case 0x06: // stop scanning
			case 0x07: // identify
				break;
			case 0x0A: // firmware start: image type, size, version (major << 16 | minor << 8 | patch)
				u.unpackInt();
				long size = u.unpackLong();
				stagedVersion = u.unpackLong();
				if (size <= 0 || size > 16 << 20) result = BAD_PARAMETER;
				else
				{
					image = new byte[(int) size];
					written = 0;
					downloaded = false;
				}
				break;
			case 0x0B: // firmware data: offset, bytes
				long offset = u.unpackLong();
				byte[] chunk = Wire.bin(u);
				if (image == null || downloaded) result = OTA_INVALID_STATE;
				else if (offset < 0 || offset + chunk.length > image.length) result = BAD_PARAMETER;
				else
				{
					System.arraycopy(chunk, 0, image, (int) offset, chunk.length);
					written = Math.max(written, (int) offset + chunk.length);
				}
				break;
			case 0x0C: // firmware end
				if (image == null) result = OTA_INVALID_STATE;
				else if (written != image.length) result = OTA_INVALID_IMAGE;
				else
				{
					downloaded = true;
					received = image.clone();
				}
				break;
			case 0x0D: // firmware commit: the received image becomes the running version
				if (!downloaded) result = OTA_INVALID_STATE;
				else
				{
					chr(VERSION).value = (stagedVersion >> 16 & 0xff) + "." + (stagedVersion >> 8 & 0xff) + "." + (stagedVersion & 0xff);
					image = null;
					downloaded = false;
				}
				break;
			case 0x13: // network config: mac, ipv4, netmask, gateway, [[address, lifetime]], hostname
				final byte[] mac = idBytes(), ip = on == null ? new byte[4] : wifiAddress.getAddress();
				final boolean v4 = ip.length == 4 && on != null;
				final String host = "detector-" + pairingId.replace(":", "").toLowerCase();
				body = p -> {
					Wire.bin(p, mac).packLong(v4 ? toLong(ip) : 0).packLong(v4 ? 0xFF000000L : 0).packLong(v4 ? 0x7F000001L : 0);
					p.packArrayHeader(on == null ? 0 : 1);
					if (on != null) Wire.bin(p.packArrayHeader(2), ip).packLong(86400);
					p.packString(host);
				};
				break;
			case 0x15: // network command: 1 joins the configured network, 3 leaves it and forgets it
				int flag = u.unpackInt();
				if (flag == 1 && (status & CONFIGURED) == 0) result = UNINITIALIZED;
				else if (flag == 1)
				{
					Network n = networks.get(ssid);
					boolean ok = n != null && n.security == security && (n.security == OPEN || n.password.equals(password));
					joined = ok ? ssid : null;
					status = ok ? CONFIGURED | JOINED | LINKUP | REACHABLE : CONFIGURED;
				}
				else if (flag == 3)
				{
					joined = null;
					ssid = password = "";
					status = security = 0;
				}
				else result = BAD_PARAMETER;
				break;
			case 1000: // the certificate ARN
				final String arn = certificateArn != null ? certificateArn : "arn:aws:iot:us-east-1:000000000000:cert/" + sha256(pairingId);
				body = p -> p.packString(arn);
				break;
			default:
				result = UNKNOWN_MESSAGE;
		}
		return Wire.reply(COMMAND, id, link.encrypted(), result, body);
	}

	/** One notification (type 2) a network: [[id, ssid, security, first seen, last seen]]. */
	private synchronized void scanned(Link link, List<Network> seen)
	{
		final long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < seen.size(); i++)
		{
			final Network n = seen.get(i);
			final long entry = i + 1;
			try
			{
				link.send(Wire.notification(++notifications, 2, p ->
					p.packArrayHeader(1).packArrayHeader(5).packLong(entry).packString(n.ssid).packLong(n.security).packLong(now).packLong(now)));
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/** {1: [{4: aid, 2: [{4: iid, 5: type, 3: [{4: iid, 5: type, 6: format, 7: writable, 9: [length, value], 10: {11: name}}]}]}]}. */
	private void database(MessagePacker p) throws IOException
	{
		p.packMapHeader(1).packInt(1).packArrayHeader(1).packMapHeader(2).packInt(4).packLong(AID).packInt(2).packArrayHeader(2);
		for (UUID service : new UUID[] {DEVICE_INFO, SENSORS})
		{
			List<Chr> chars = new ArrayList<>();
			for (Chr c : database) if (c.service.equals(service)) chars.add(c);
			p.packMapHeader(3).packInt(4).packLong(service.equals(DEVICE_INFO) ? 16 : 32).packInt(5);
			uuid(p, service);
			p.packInt(3).packArrayHeader(chars.size());
			for (Chr c : chars)
			{
				p.packMapHeader(6).packInt(4).packLong(c.iid).packInt(5);
				uuid(p, c.type);
				p.packInt(6).packLong(typeCode(c.value)).packInt(7).packBoolean(c.writable);
				p.packInt(9).packArrayHeader(2).packLong(c.value instanceof String ? ((String) c.value).getBytes(StandardCharsets.UTF_8).length : 8);
				value(p, c.value);
				p.packInt(10).packMapHeader(1).packInt(11).packString(c.name);
			}
		}
	}

	/** A UUID as bin8 of its 16 bytes in reversed order. */
	private static void uuid(MessagePacker p, UUID u) throws IOException
	{
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		for (int i = 0; i < 8; i++)
		{
			byte t = b[i];
			b[i] = b[15 - i];
			b[15 - i] = t;
		}
		Wire.bin(p, b);
	}

	private int write(Chr c, Object value)
	{
		if (c == null) return BAD_INSTANCE_ID;
		if (!c.writable) return READ_ONLY;
		if (value == null || value.getClass() != c.value.getClass()) return BAD_VALUE_TYPE;
		c.value = value;
		return 0;
	}

	private static Object value(MessageUnpacker u) throws IOException
	{
		switch (u.getNextFormat().getValueType())
		{
			case INTEGER: return u.unpackLong();
			case STRING: return u.unpackString();
			case FLOAT: return u.unpackDouble();
			case BOOLEAN: return u.unpackBoolean();
			case BINARY: return Wire.bin(u);
			default:
				u.skipValue();
				return null;
		}
	}

	private static void value(MessagePacker p, Object v) throws IOException
	{
		if (v instanceof Long) p.packLong((Long) v);
		else if (v instanceof String) p.packString((String) v);
		else if (v instanceof Double) p.packDouble((Double) v);
		else if (v instanceof Boolean) p.packBoolean((Boolean) v);
		else Wire.bin(p, (byte[]) v);
	}

	/** The app's value type codes: Long 6, Double 14, Boolean 1, byte[] 17, String 15. */
	private static long typeCode(Object v)
	{
		return v instanceof Long ? 6 : v instanceof Double ? 14 : v instanceof Boolean ? 1 : v instanceof byte[] ? 17 : 15;
	}

	private Chr chr(UUID type)
	{
		for (Chr c : database) if (c.type.equals(type)) return c;
		throw new IllegalArgumentException("no characteristic " + type);
	}

	private Chr chr(long iid)
	{
		for (Chr c : database) if (c.iid == iid) return c;
		return null;
	}

	private byte[] idBytes()
	{
		return Hex.decode(pairingId.replace(":", ""));
	}

	private static long toLong(byte[] ipv4)
	{
		return ByteBuffer.wrap(ipv4).getInt() & 0xFFFFFFFFL;
	}

	private static String sha256(String s)
	{
		try
		{
			return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
