// Stand-in for the detector (a device): its side of the wire format and crypto, written from the
// app's transport code but independently of the app's classes (msgpack-core and Bouncy Castle
// used directly). Packets: forced uint32 magic "GIP1" and total length, then msgpack fields.
// Crypto: HKDF-SHA256 with empty salt and info, IETF ChaCha20-Poly1305 (nonces right-aligned
// after zero bytes), Ed25519.
package com.cyritro.standin.detector;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.nio.ByteBuffer;

final class Wire
{
	static final int MAGIC = 0x47495031;
	static final int NOTIFICATION = 9;

	interface Body
	{
		void write(MessagePacker p) throws IOException;
	}

	private Wire() {}

	/** A reply: the request's type and id echoed, the encrypted flag, the result; the body only on success. */
	static byte[] reply(int type, long id, boolean encrypted, int result, Body body) throws IOException
	{
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packInt(type).packLong(id).packBoolean(encrypted).packInt(result);
		if (result == 0 && body != null) body.write(p);
		return framed(p.toByteArray());
	}

	static byte[] notification(long seq, int kind, Body body) throws IOException
	{
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packInt(NOTIFICATION).packLong(seq).packBoolean(true).packLong(kind);
		body.write(p);
		return framed(p.toByteArray());
	}

	private static byte[] framed(byte[] fields)
	{
		return ByteBuffer.allocate(10 + fields.length).put((byte) 0xCE).putInt(MAGIC)
			.put((byte) 0xCE).putInt(10 + fields.length).put(fields).array();
	}

	/** Total length of the packet at the head of buf, 0 if its header isn't all there, -1 if it isn't a packet. */
	static int packetLength(byte[] buf)
	{
		if (buf.length < 10) return 0;
		ByteBuffer b = ByteBuffer.wrap(buf);
		if (b.get() != (byte) 0xCE || b.getInt() != MAGIC || b.get() != (byte) 0xCE) return -1;
		int n = b.getInt();
		return n < 10 ? -1 : n;
	}

	/** msgpack of the byte strings, one bin each: the pairing transcripts and sealed bodies. */
	static byte[] bins(byte[]... parts) throws IOException
	{
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		for (byte[] b : parts) bin(p, b);
		return p.toByteArray();
	}

	static byte[][] unbins(byte[] msgpack, int count) throws IOException
	{
		MessageUnpacker u = MessagePack.newDefaultUnpacker(msgpack);
		byte[][] out = new byte[count][];
		for (int i = 0; i < count; i++) out[i] = bin(u);
		return out;
	}

	static MessagePacker bin(MessagePacker p, byte[] b) throws IOException
	{
		return p.packBinaryHeader(b.length).writePayload(b);
	}

	static byte[] bin(MessageUnpacker u) throws IOException
	{
		return u.readPayload(u.unpackBinaryHeader());
	}

	static byte[] hkdf(byte[] ikm)
	{
		HKDFBytesGenerator g = new HKDFBytesGenerator(new SHA256Digest());
		g.init(new HKDFParameters(ikm, new byte[0], new byte[0]));
		byte[] out = new byte[32];
		g.generateBytes(out, 0, out.length);
		return out;
	}

	/** 00000000 || the 8-byte little-endian counter; counter -1 gives the pairing messages' twelve zero bytes. */
	static byte[] nonce(long counter)
	{
		ByteBuffer b = ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		if (counter >= 0) b.putLong(4, counter);
		return b.array();
	}

	static byte[] seal(byte[] key, byte[] nonce, byte[] ad, byte[] plain)
	{
		return aead(true, key, nonce, ad, plain);
	}

	/** null if the tag doesn't match. */
	static byte[] open(byte[] key, byte[] nonce, byte[] ad, byte[] sealed)
	{
		return sealed.length < 16 ? null : aead(false, key, nonce, ad, sealed);
	}

	private static byte[] aead(boolean encrypt, byte[] key, byte[] nonce, byte[] ad, byte[] in)
	{
		ChaCha20Poly1305 c = new ChaCha20Poly1305();
		c.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce, ad));
		byte[] out = new byte[c.getOutputSize(in.length)];
		try
		{
			int n = c.processBytes(in, 0, in.length, out, 0);
			c.doFinal(out, n);
			return out;
		}
		catch (InvalidCipherTextException e)
		{
			return null;
		}
	}

	static byte[] sign(Ed25519PrivateKeyParameters key, byte[] msg)
	{
		Ed25519Signer s = new Ed25519Signer();
		s.init(true, key);
		s.update(msg, 0, msg.length);
		return s.generateSignature();
	}

	static boolean verify(byte[] publicKey, byte[] msg, byte[] sig)
	{
		if (publicKey == null || publicKey.length != 32 || sig.length != 64) return false;
		Ed25519Signer s = new Ed25519Signer();
		s.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
		s.update(msg, 0, msg.length);
		return s.verifySignature(sig);
	}
}
