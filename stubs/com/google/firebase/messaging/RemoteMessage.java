// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). Firebase Cloud
// Messaging needs Google's push service, so a message is built here from a Bundle, as the
// service receives it in the real library. Written from this project's callers, not from Google's
// source.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One received FCM message: the extras of the message intent.
 */
public class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    /**
     * @param bundle the message extras, e.g. "message" with the JSON payload, "send_id",
     *               "google.sent_time"
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    /**
     * @return the data payload: the string extras
     */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /**
     * @return an intent carrying all the message extras
     */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        return intent;
    }
}
