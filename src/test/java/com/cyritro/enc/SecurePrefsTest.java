package com.cyritro.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SecurePrefs over KeyPairStore, HKDF and libidev_enc's AEAD and X25519 (runs under Robolectric: one class loader). */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    @Test
    public void valuesSurviveANewStoreOverTheSamePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5c0ffee42");
        byte[] key = {1, 2, 3, (byte) 0xfe};

        SecurePrefs first = new SecurePrefs(context, "pairing-test");
        first.putString("pairing_id_local", "-4a1b-8c2d-0123456789ab");
        first.putBytes("device_public", key);

        SecurePrefs second = new SecurePrefs(context, "pairing-test");
        assertEquals("-4a1b-8c2d-0123456789ab", second.getString("pairing_id_local", ""));
        assertArrayEquals(key, second.getBytes("device_public", null));
        assertEquals("none", second.getString("absent", "none"));

        // What lands in the preferences is the sealed blob, not the JSON.
        String blob = context.getSharedPreferences("pairing-test", Context.MODE_PRIVATE)
                .getString("gh9385yhkrgboAFDSGHQ", "");
        assertFalse(blob.isEmpty());
        assertFalse(new String(com.cyritro.iot.util.ByteUtils.fromHex(blob)).contains("pairing_id_local"));
    }
}
