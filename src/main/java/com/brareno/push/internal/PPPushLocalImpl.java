/*
 * Schedules local pushes as AlarmManager broadcasts to PPReceiver and keeps a cached record of
 * each one so it can be cancelled or scheduled again later. The records are a JSON map from push
 * id to PushSaveData under one cache key. Every write reloads the whole map, changes one entry and
 * writes it back. The push id is both the map key and the PendingIntent request code, which is how
 * registerAlarm, cancelAlarm and reRegisterPush reach the same alarm. A separate cache flag
 * records whether local pushes are allowed, and it reads as true when it was never set.
 */
package com.brareno.push.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushLocal;
import com.brareno.push.model.PushSaveData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPushLocalImpl implements PPPushLocal {
    public static final String ACTION_PUSH_LOCAL = "com.brareno.push.local";
    private static final String KEY_LOCAL_PUSH = "KEY_SHARED_ALARM";
    private static final String KEY_SHARED_LOCAL_PUSH_ALLOW = "isLocalPushAllow";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPPushLocalImpl.class);

    /**
     * When nothing is stored yet this returns an empty mutable map, so callers can put or remove
     * entries without a null check.
     */
    private Map<Integer, PushSaveData> getAlarmMsg() {
        String alarmJson = PPDataCacheManager.getString(KEY_LOCAL_PUSH, null);
        if (alarmJson != null) {
            Type type = new TypeToken<Map<Integer, PushSaveData>>() {
            }.getType();
            return PPGsonManager.getInstance().fromJson(alarmJson, type);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Read-modify-write: any stored record for pushId is replaced, so registering one id twice
     * leaves a single entry with the latest alarm time and message. alarmTime is an absolute
     * wall-clock time in ms, not an interval.
     */
    private void saveAlarmMsg(int pushId, long alarmTime, String jsonMessage) {
        Map<Integer, PushSaveData> map = getAlarmMsg();
        PushSaveData pushSaveData = new PushSaveData(pushId, alarmTime, jsonMessage);
        map.put(pushId, pushSaveData);
        String json = PPGsonManager.getInstance().toJson(map);
        PPDataCacheManager.putString(KEY_LOCAL_PUSH, json);
    }

    /**
     * 메시지를 취소 합니다.
     *
     * @param context context
     * @param pushId  메시지 id
     */
    @Override
    public void cancelAlarm(Context context, int pushId) {
        logger.i("cancelPush, pushId : %d", pushId);

        PendingIntent pendingIntent = null;
        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(ACTION_PUSH_LOCAL);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent when no
        // matching alarm exists. The match compares action, target class and request code but not
        // extras, so this intent finds the one registerAlarm built without carrying its message.
        // FLAG_IMMUTABLE is added only from M.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT;
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            logger.d("Local push cancel, pushId : %d", pushId);
            if (alarmManager != null) {
                pendingIntent = PendingIntent.getBroadcast(context, pushId, intent, flag);
                if (pendingIntent != null) alarmManager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            PPLog.e("cancelAlarm error : " + e.getMessage());
        } finally {
            PPLog.d("remove push id : " + pushId);
            // Runs in finally, so the stored record is dropped even when no alarm was found or
            // cancelling threw. After that, reRegisterPush will not schedule it again.
            removeAlarmMsg(pushId);
        }
    }

    /*
     * 모든 로컬정보 삭제
     */
    @Override
    public void cancelAllAlarm(Context context) {
        // The loop walks the map loaded here. Each cancelAlarm reloads and rewrites the stored map
        // by itself, so its removals do not touch the set being iterated.
        Map<Integer, PushSaveData> map = getAlarmMsg();
        for (int id : map.keySet()) {
            cancelAlarm(context, id);
        }
    }

    @Override
    public boolean checkScheduleExactAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API S exact alarms need the user's permission; before S they are always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    @Override
    public boolean isPushAllow() {
        // Only the exact string "true" counts as allowed. A missing key yields the default "true",
        // and any other stored text reads as false.
        String result = PPDataCacheManager.getString(KEY_SHARED_LOCAL_PUSH_ALLOW, "true");
        return "true".equals(result);
    }

    public void reRegisterPush(Context context) {
        Map<Integer, PushSaveData> map = getAlarmMsg();
        for (Map.Entry<Integer, PushSaveData> entry : map.entrySet()) {
            PushSaveData data = entry.getValue();
            // getAliveTime is the absolute time saved by registerAlarm. For example, an alive time
            // of now + 5000 gives remainTime 5000, and the alarm is set again 5000 ms from now. A
            // remainTime of exactly 0 still counts as pending.
            long remainTime = data.getAliveTime() - System.currentTimeMillis();
            // 시간이 지난 것들
            if (remainTime < 0) {
                cancelAlarm(context, entry.getKey());
            } else {
                registerAlarm(context, entry.getKey(), remainTime, data.getJsonMessage());
            }
        }
    }

    /**
     * 로컬메시지 Alarm을 서비스함으로써 예약 하는 작업
     *
     * @param context      context
     * @param intervalTime 메시지가 출력될 시간
     */
    @Override
    public void registerAlarm(Context context, int pushId, long intervalTime, String jsonMessage) {
        logger.i("registerPush, pushId : %d, intervalTime : %d, jsonMessage : %s", pushId, intervalTime, jsonMessage);
        // JSON validation check
        // json 에 id 를 추가 한다.
        try {
            // If the message is valid JSON, its "id" field is set or overwritten to pushId so the
            // broadcast carries which alarm fired. Invalid JSON is kept as given and only logged.
            JSONObject jsonObject = new JSONObject(jsonMessage);
            jsonObject.put("id", pushId);
            jsonMessage = jsonObject.toString();
        } catch (JSONException e) {
            logger.e("invalid jsonMessage format: ", e);
        }
        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(PPPushLocalImpl.ACTION_PUSH_LOCAL);
        intent.putExtra("push_id", pushId);
        intent.putExtra("message", jsonMessage);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code pushId with FLAG_UPDATE_CURRENT means a second registration with the same
        // id updates the extras of the pending alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId, intent, flag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For example, intervalTime 60000 schedules the broadcast one minute from now on the RTC
        // wall clock, and RTC_WAKEUP wakes the device for it.
        long time = System.currentTimeMillis() + intervalTime;
        try {
            // From S, exact alarms need the grant that checkScheduleExactAlarms reports. Without
            // it the alarm falls back to an inexact while-idle alarm that the system may delay. M
            // through R get exact while-idle alarms, and older versions use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                }
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        } catch (Exception e) {
            logger.d("Local Message register error : " + e.getMessage());
            // Any failure in scheduling, such as a refused exact alarm, is retried once with a
            // plain inexact set.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } finally {
            logger.d("Local push registered , pushId : %d, intervalTime :%d, jsonMessage %s", pushId, intervalTime, jsonMessage);
            // Runs in finally, so the record is saved with its absolute time even if both
            // scheduling attempts threw.
            saveAlarmMsg(pushId, time, jsonMessage);
        }
    }

    /**
     * 메시지를 지웁니다.
     *
     * @param pushId 메시지 id
     */
    public void removeAlarmMsg(int pushId) {
        // If pushId is not stored, remove changes nothing and the same map is written back.
        Map<Integer, PushSaveData> map = getAlarmMsg();
        map.remove(pushId);
        String json = PPGsonManager.getInstance().toJson(map);
        PPDataCacheManager.putString(KEY_LOCAL_PUSH, json);
    }

    public void removePushAllow() {
        // Once the key is removed, isPushAllow reads the default again and returns true.
        PPDataCacheManager.remove(KEY_SHARED_LOCAL_PUSH_ALLOW);
    }

    @Override
    public void requestScheduleExactAlarm(Activity activity) {
        // The settings action exists only from S. Older versions need no grant for exact alarms,
        // which matches checkScheduleExactAlarms returning true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
    }

    @Override
    public void setPushAllow(boolean allow) {
        logger.i("updatePushAllow, allow : %b", allow);
        PPDataCacheManager.putString(KEY_SHARED_LOCAL_PUSH_ALLOW, Boolean.toString(allow));
    }
}
