package com.cyritro.enc;

/**
 * First call into libidev_enc once it is linked: the native side starts with its logging off,
 * until the transport's platform settings turn it on.
 */
final class NativeBootstrap {
	private NativeBootstrap() {
	}

	static void init() {
		EncryptUtil.setLoggingEnabled(false);
	}
}
