package com.cyritro.transport;

import com.cyritro.enc.EncryptUtil;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native crypto library is not built here: what the manager's start needs of it, the key
 * store's X25519 and Ed25519 keys and its logging switch, done by Bouncy Castle.
 */
@Implements(EncryptUtil.class)
public class ShadowEncryptUtil
{
	@Implementation
	protected static void setLoggingEnabled(boolean enable)
	{
	}

	/** A null peer key gives the public key of k. */
	@Implementation
	protected static byte[] curveDonna(byte[] k, byte[] in)
	{
		byte[] out = new byte[32];
		if (in == null) X25519.scalarMultBase(k, 0, out, 0);
		else X25519.scalarMult(k, 0, in, 0, out, 0);
		return out;
	}

	@Implementation
	protected static byte[] ed25519PublicKey(byte[] privateKey)
	{
		byte[] out = new byte[32];
		Ed25519.generatePublicKey(privateKey, 0, out, 0);
		return out;
	}
}
