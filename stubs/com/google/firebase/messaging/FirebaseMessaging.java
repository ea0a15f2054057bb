// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging). Firebase Cloud
// Messaging needs Google's push service, so this keeps, on the device only, what the SDK asks of it:
// a registration token made once per install (kept in SharedPreferences) and the topics subscribed.
// Written from this project's callers, not from Google's source.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Token and topic subscriptions of the default FirebaseApp. As in the real library,
 * getInstance needs the default FirebaseApp (FirebaseApp.initializeApp) and throws
 * IllegalStateException without it.
 */
public class FirebaseMessaging {
    private static final String PREFS_NAME = "com.google.firebase.messaging.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp defaultApp = FirebaseApp.getInstance();
        if (instance == null || instance.app != defaultApp) {
            instance = new FirebaseMessaging(defaultApp);
        }
        return instance;
    }

    /**
     * @return a task with the registration token; the same token until deleteToken
     */
    public Task<String> getToken() {
        synchronized (this) {
            SharedPreferences prefs = prefs();
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    /**
     * Deletes the token; the next getToken makes a new one, with no topics subscribed.
     */
    public Task<Void> deleteToken() {
        synchronized (this) {
            prefs().edit().remove(KEY_TOKEN).apply();
            topics.clear();
            return Tasks.forResult(null);
        }
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /**
     * Stand-in only, not in the real API: the topics subscribed now, for a test to read.
     */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
