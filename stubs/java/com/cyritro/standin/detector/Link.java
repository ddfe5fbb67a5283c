// Stand-in for the detector (a device): one connection to the phone, over BLE or TCP. It cuts the
// incoming stream into packets (opening ChaCha20-Poly1305 frames once pair-verify is done), runs
// the pairing server (pair-setup with SRP-6a, pair-verify with X25519 and Ed25519) and hands every
// other request to the Detector; replies go back in order, one per request.
package com.cyritro.standin.detector;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

abstract class Link
{
	static final int PAIRING = 12;
	private static final int FRAME = 1024;
	private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_3072;

	final Detector detector;
	private final long session;
	private byte[] raw = new byte[0], plain = new byte[0];
	private byte[] key, nextKey;
	private long sent, received;
	private boolean closed;

	// pair-setup
	private SRP6Server srp;
	private byte[] setupKey, srpKey;
	// pair-verify
	private byte[] ownCurve, phoneCurve, verifyKey;

	Link(Detector detector)
	{
		this.detector = detector;
		this.session = detector.random.nextLong() & Long.MAX_VALUE;
	}

	/** Puts bytes on the wire. */
	abstract void write(byte[] bytes);

	/** Drops the connection. */
	abstract void drop();

	boolean encrypted()
	{
		return key != null;
	}

	final void closed()
	{
		closed = true;
	}

	/** Sends a packet, sealed in frames of at most 1024 bytes once the channel is encrypted. */
	final void send(byte[] packet)
	{
		if (closed) return;
		if (key == null)
		{
			write(packet);
			return;
		}
		byte[] out = new byte[0];
		for (int at = 0; at < packet.length; at += FRAME)
		{
			int n = Math.min(FRAME, packet.length - at);
			byte[] len = {(byte) n, (byte) (n >> 8)};
			out = Arrays.concatenate(out, len, Wire.seal(key, Wire.nonce(sent++), len, Arrays.copyOfRange(packet, at, at + n)));
		}
		write(out);
	}

	/** Bytes from the phone: every complete packet among them is answered. */
	final void receive(byte[] bytes)
	{
		raw = Arrays.concatenate(raw, bytes);
		while (!closed)
		{
			if (!unseal())
			{
				drop();
				return;
			}
			int length = Wire.packetLength(plain);
			if (length < 0) drop();
			if (length <= 0 || plain.length < length) return;
			byte[] packet = Arrays.copyOfRange(plain, 0, length);
			plain = Arrays.copyOfRange(plain, length, plain.length);
			try
			{
				send(answer(packet));
			}
			catch (IOException | RuntimeException e)
			{
				System.err.println("detector: a request it can't read, dropping the link: " + e);
				drop();
				return;
			}
			if (nextKey != null)
			{
				// whatever follows pair-verify is sealed
				key = nextKey;
				nextKey = null;
				raw = Arrays.concatenate(plain, raw);
				plain = new byte[0];
			}
		}
	}

	/** Moves what has arrived to the plaintext: all of it, or once encrypted, each whole frame; false on a frame that doesn't open. */
	private boolean unseal()
	{
		if (key == null)
		{
			plain = Arrays.concatenate(plain, raw);
			raw = new byte[0];
		}
		while (key != null && raw.length >= 2)
		{
			int n = (raw[0] & 0xff) | (raw[1] & 0xff) << 8;
			if (raw.length < n + 18) break;
			byte[] frame = Wire.open(key, Wire.nonce(received++), Arrays.copyOfRange(raw, 0, 2), Arrays.copyOfRange(raw, 2, n + 18));
			raw = Arrays.copyOfRange(raw, n + 18, raw.length);
			if (frame == null) return false;
			plain = Arrays.concatenate(plain, frame);
		}
		return true;
	}

	private byte[] answer(byte[] packet) throws IOException
	{
		MessageUnpacker u = MessagePack.newDefaultUnpacker(packet);
		u.unpackInt();
		u.unpackInt();
		int type = u.unpackInt();
		long id = u.unpackLong();
		u.unpackBoolean();
		if (type == PAIRING) return pairing(id, u.unpackInt(), u);
		return detector.answer(this, type, id, u);
	}

	private byte[] pairing(long id, int step, MessageUnpacker u) throws IOException
	{
		switch (step)
		{
			case 0x01: // pair-setup start: a verifier for the setup code, then B and the salt
			{
				u.unpackInt();
				byte[] salt = new byte[16];
				detector.random.nextBytes(salt);
				byte[] identity = "Pair-Setup".getBytes(StandardCharsets.UTF_8);
				SRP6VerifierGenerator gen = new SRP6VerifierGenerator();
				gen.init(GROUP, new SHA512Digest());
				BigInteger v = gen.generateVerifier(salt, identity, detector.setupCode().getBytes(StandardCharsets.UTF_8));
				srp = new SRP6Server();
				srp.init(GROUP, v, new SHA512Digest(), detector.random);
				final byte[] b = BigIntegers.asUnsignedByteArray(384, srp.generateServerCredentials());
				setupKey = srpKey = null;
				return ok(id, p -> Wire.bin(Wire.bin(p.packLong(session), b), salt));
			}
			case 0x03: // pair-setup verify: A and M1 in, M2 out
			{
				BigInteger a = new BigInteger(1, Wire.bin(u)), m1 = new BigInteger(1, Wire.bin(u));
				try
				{
					if (srp == null) return fail(id, Detector.PAIRING_ERROR);
					srp.calculateSecret(a);
					if (!srp.verifyClientEvidenceMessage(m1)) return fail(id, Detector.PAIRING_AUTHENTICATION);
					final byte[] m2 = BigIntegers.asUnsignedByteArray(64, srp.calculateServerEvidenceMessage());
					srpKey = BigIntegers.asUnsignedByteArray(64, srp.calculateSessionKey());
					setupKey = Wire.hkdf(srpKey);
					return ok(id, p -> Wire.bin(p.packLong(session), m2));
				}
				catch (CryptoException e)
				{
					return fail(id, Detector.PAIRING_AUTHENTICATION);
				}
				finally
				{
					srp = null;
				}
			}
			case 0x05: // pair-setup exchange: the phone's id and long-term key for the detector's
			{
				byte[] opened = setupKey == null ? null : Wire.open(setupKey, Wire.nonce(-1), new byte[0], Wire.bin(u));
				if (opened == null) return fail(id, Detector.PAIRING_AUTHENTICATION);
				byte[][] m = Wire.unbins(opened, 3);
				if (!Wire.verify(m[1], Wire.bins(setupKey, m[0], m[1]), m[2])) return fail(id, Detector.PAIRING_AUTHENTICATION);
				detector.paired(new String(m[0], StandardCharsets.UTF_8), m[1]);
				byte[] ownId = detector.getPairingId().getBytes(StandardCharsets.UTF_8);
				byte[] ownKey = detector.publicKey();
				byte[] sig = Wire.sign(detector.longTermKey, Wire.bins(setupKey, ownId, ownKey));
				final byte[] sealed = Wire.seal(setupKey, Wire.nonce(-1), new byte[0], Wire.bins(ownId, ownKey, sig));
				setupKey = null;
				return ok(id, p -> Wire.bin(p.packLong(session), sealed));
			}
			case 0x07: // pair-verify start: an ephemeral X25519 key and the detector's signed id
			{
				phoneCurve = Wire.bin(u);
				X25519PrivateKeyParameters own = new X25519PrivateKeyParameters(detector.random);
				ownCurve = own.generatePublicKey().getEncoded();
				byte[] shared = new byte[32];
				own.generateSecret(new X25519PublicKeyParameters(phoneCurve, 0), shared, 0);
				verifyKey = Wire.hkdf(shared);
				nextKey = null;
				byte[] ownId = detector.getPairingId().getBytes(StandardCharsets.UTF_8);
				byte[] sig = Wire.sign(detector.longTermKey, Wire.bins(ownCurve, ownId, phoneCurve));
				final byte[] sealed = Wire.seal(verifyKey, Wire.nonce(-1), new byte[0], Wire.bins(ownId, sig));
				return ok(id, p -> Wire.bin(Wire.bin(p.packLong(session), ownCurve), sealed));
			}
			case 0x09: // pair-verify finish: the phone's signed id; the channel is encrypted after the reply
			{
				byte[] opened = verifyKey == null ? null : Wire.open(verifyKey, Wire.nonce(-1), new byte[0], Wire.bin(u));
				if (opened == null) return fail(id, Detector.PAIRING_AUTHENTICATION);
				byte[][] m = Wire.unbins(opened, 2);
				byte[] phoneKey = detector.controllerKey(new String(m[0], StandardCharsets.UTF_8));
				if (!Wire.verify(phoneKey, Wire.bins(phoneCurve, m[0], ownCurve), m[1])) return fail(id, Detector.PAIRING_AUTHENTICATION);
				nextKey = verifyKey;
				verifyKey = null;
				return ok(id, p -> p.packLong(session));
			}
			case 0x0D: // remove pairing: only over the encrypted channel
			{
				String controller = new String(Wire.bin(u), StandardCharsets.UTF_8);
				if (key == null) return fail(id, Detector.ACCESS_DENIED);
				detector.unpaired(controller);
				return ok(id, null);
			}
			default:
				return fail(id, Detector.UNKNOWN_MESSAGE);
		}
	}

	private byte[] ok(long id, Wire.Body body) throws IOException
	{
		return Wire.reply(PAIRING, id, encrypted(), 0, body);
	}

	private byte[] fail(long id, int code) throws IOException
	{
		return Wire.reply(PAIRING, id, encrypted(), code, null);
	}
}
