package com.cyritro.deltaleakdetector.cloud;

import com.a.a.event.EventBus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.cyritro.deltaleakdetector.events.TokenEvent;

public class FirebaseTokenListener extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated; posts the new token to the event bus.
     */
    @Override
    public void onTokenRefresh() {
        // The token string is posted unchanged as the argument of NEW_TOKEN_RECEIVED.
        String token = FirebaseInstanceId.getInstance().getToken();
        EventBus.getInstance().postWithArgs(TokenEvent.NEW_TOKEN_RECEIVED, token);
    }
}
