package com.brareno.push;

import android.app.Activity;
import android.content.Context;

import com.brareno.push.internal.PPPushLocalImpl;

/**
 * Local pushes scheduled with AlarmManager.
 */
public interface PPPushLocal {

    void cancelAlarm(Context context, int pushId);

    void cancelAllAlarm(Context context);

    boolean checkScheduleExactAlarms(Context context);

    boolean isPushAllow();

    /**
     * @param intervalTime delay in ms from now
     */
    void registerAlarm(Context context, int pushId, long intervalTime, String jsonMessage);

    void requestScheduleExactAlarm(Activity activity);

    void setPushAllow(boolean allow);

    /**
     * Hands out the one shared instance.
     */
    final class Factory {
        private static final PPPushLocal instance = new PPPushLocalImpl();

        private Factory() {
        }

        public static PPPushLocal getInstance() {
            return instance;
        }
    }
}
