package com.brareno.push;

import android.content.Context;

import com.brareno.core.PPCallbackAdapter;
import com.brareno.push.internal.PPPushImpl;

/**
 * Shows received pushes (remote and local) and handles their clicks.
 */
public interface PPPush {

    /**
     * Cancels the notification of the given push type, or all notifications if it is empty.
     */
    void cancelNotification(Context context, String pushType);

    /**
     * Returns the info of the last clicked push once, then null.
     */
    String getPushClickInfo();

    /**
     * Handles a push click; pushInfo is the JSON click info of the notification.
     */
    void clickPush(Context context, String pushInfo);

    /**
     * Handles a received push; from is "remote" or "local".
     */
    void notifyPush(Context context, String messageBody, String from);

    void setOnClickedListener(PPCallbackAdapter<Void> l);

    void setOnReceivedListener(PPCallbackAdapter<String> l);

    /**
     * Hands out the one shared instance, so the listeners set on it are the ones the receiver and
     * the messaging service reach.
     */
    final class Factory {
        private static final PPPush instance = new PPPushImpl();

        private Factory() {
        }

        public static PPPush getInstance() {
            return instance;
        }
    }
}
