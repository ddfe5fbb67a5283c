/*
 * Passes incoming Firebase push messages to one app-wide listener held in a static field. The
 * service takes the data entry "default", or "message" when that is missing or empty, and delivers
 * it with the sender and itself as Context. With no listener set, the message is dropped.
 * setListener replaces any earlier listener.
 */
package com.cyritro.deltaleakdetector.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingManager {

    private static MessageListener listener;

    public static class IDevicesFirebaseListenerService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);

            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();
            String payload = data.get("default");
            if (TextUtils.isEmpty(payload)) {
                payload = data.get("message");
            }

            if (listener != null) {
                listener.deliver(this, from, payload);
            }
        }
    }

    public static void setListener(MessageListener l) {
        listener = l;
    }

    public interface MessageListener {

        void deliver(Context context, String from, String payload);

    }
}
