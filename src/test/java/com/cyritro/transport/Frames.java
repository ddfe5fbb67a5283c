package com.cyritro.transport;

import android.provider.Settings;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The manager the tests run against, and device packets as the detector sends them. */
final class Frames
{
	interface Body
	{
		void write(MessageBufferPacker p) throws IOException;
	}

	/** The key store derives its keys from the android id. */
	static DeviceManager manager()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
		return DeviceManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Forced uint32 magic and total length, then the header and the body. */
	static byte[] packet(int type, long id, long result, Body body) throws IOException
	{
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packInt(type).packLong(id).packBoolean(false).packLong(result);
		if (body != null) body.write(p);
		byte[] rest = p.toByteArray();
		return ByteBuffer.allocate(10 + rest.length).put((byte) 0xCE).putInt(0x47495031)
			.put((byte) 0xCE).putInt(10 + rest.length).put(rest).array();
	}
}
