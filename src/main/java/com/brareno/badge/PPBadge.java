package com.brareno.badge;

import android.content.Context;

import com.brareno.badge.internal.PPBadgeImpl;

/**
 * The app icon badge count. PPPushMessage raises or sets it for every push that arrives.
 */
public interface PPBadge {

    /**
     * @return the stored badge count, 0 when none was stored
     */
    int getBadgeCount();

    /**
     * Stores the badge count. A negative count is stored as 0.
     *
     * @param context  context
     * @param count    new badge count
     * @param reserved always 0 in the callers; not used
     */
    void setBadgeCount(Context context, int count, int reserved);

    /**
     * Hands out the one shared instance.
     */
    final class Factory {
        private static final PPBadge instance = new PPBadgeImpl();

        private Factory() {
        }

        public static PPBadge getInstance() {
            return instance;
        }
    }
}
