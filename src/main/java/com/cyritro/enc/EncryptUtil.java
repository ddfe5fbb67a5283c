package com.cyritro.enc;

import java.security.MessageDigest;

/**
 * Encryption helper class
 */
public class EncryptUtil {

	/**
	 * Compute the SHA-256 digest of a series of byte array arguments
	 * @param data The set of byte arrays to compute SHA-256 digest over, processed in the order the arrays are provided here
	 * @return The 256-bit SHA digest of all the byte arrays, in order
	 */

	public static byte[] sha256(byte[]... data) {
		// Returns this empty array both for no input and when hashing fails, so an empty result is
		// the only sign of failure.
		byte[] result = new byte[0];

		if (data == null || data.length <= 0) {
			return result;
		}

		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			// A null element makes update throw; the catch below then returns the empty array, not
			// a partial digest.
			for (byte[] array : data) {
				digester.update(array);
			}
			result = digester.digest();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	public static native byte[] aeadEncrypt(byte[] key, byte[] plainText, byte[] nonce, byte[] ad);

	public static native byte[] aeadChacha20Poly1305Open(byte[] key, byte[] enc, int encLen, byte[] nonce, byte[] ad);

	public static native byte[] seal(byte[] key, byte[] nonce, byte[] input);

	public static native byte[] ed25519PublicKey(byte[] privateKey);

	public static native byte[] ed25519Sign(byte[] privateKey, byte[] message, byte[] msgLen);

	public static native int ed25519SignOpen(byte[] message, byte[] msgLen, byte[] sig);

	public static native byte[] curveDonna(byte[] k, byte[] in);

	public static native byte[] computeKey(long handle, byte[] phoneMsgArrayBR, int code);

	public static native long newClient();

	public static native void setUsername(long handle, String email);

	public static native void setAuthPassword(long handle, String authInfo);

	public static native byte[] genPub(long handle, int mode);

	public static native int setParams(long handle, int code, byte[] recvBytes);

	public static native byte[] respond(long handle, int code);

	public static native boolean verify(long handle, byte[] recvBytes);

	public static native byte[] aeadChacha20Poly1305Open_nonce8(byte[] key, byte[] enc, int encLen, byte[] nonce, byte[] ad);

	public static native byte[] seal_nonce8(byte[] key, byte[] nonce, byte[] input);

	public static native void setLoggingEnabled(boolean enable);

	// Static initialisation block

	static {

		System.out.println("ENC - CHECK 9");
		// Load native libs

		try {
			// Locate and link the native code (libidev_enc) that implements crypto functions provided in this class
			// If the static linking to the JNI libidev_enc CPP functions fails, it indicates that the native lib is missing... quite bad

			System.loadLibrary("idev_enc");
		} catch (UnsatisfiedLinkError err) {
			// Only a VM that reports the name Dalvik treats a missing library as fatal. Elsewhere
			// the class still loads, and each native method throws UnsatisfiedLinkError when
			// called.
			if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
				throw err;     // Fatal
			}
		}

		// Run the native bootstrap; failures are only logged

		try {
			// This runs even when linking failed off Dalvik. Only Exceptions are caught, so an
			// Error still fails class initialisation.
			NativeBootstrap.init();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
