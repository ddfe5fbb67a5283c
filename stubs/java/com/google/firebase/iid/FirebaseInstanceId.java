package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's FirebaseInstanceId (firebase-iid; the served versions need Play
 * services and lack FirebaseInstanceIdService): the members the app calls. The push token is made
 * once per process, as a fresh install gets one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "local-fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
