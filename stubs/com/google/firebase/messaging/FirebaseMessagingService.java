// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging).
// Firebase Cloud Messaging needs Google's push service, which is what calls these methods on a
// device; here a test calls them. Written from this project's callers, not from Google's source.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that receives FCM messages and new tokens. Subclasses override the callbacks.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each message received.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called when a new registration token is made.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
