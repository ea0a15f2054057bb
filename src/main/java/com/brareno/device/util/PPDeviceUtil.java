/*
 * Reads device identity values: the locale as a LocalCd, the telephony id and phone number with
 * fallbacks when access is denied, and two random UUIDs created on first request and kept in the
 * data cache. getUdid combines a UUID and a device id into a single name-based UUID.
 */
package com.brareno.device.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.model.LocalCd;

import java.util.Locale;
import java.util.UUID;

public class PPDeviceUtil {
    private static final String KEY_UUID_SHARE = "pp_uuid_share";
    private static final String KEY_UUID_ALONE = "pp_uuid_alone";

    public static LocalCd getLocaleCode() {
        // Only the language counts: a "ko-KR" or "ko" locale gives KOR, and a language outside the
        // three, such as "fr", gives ENG.
        String language = Locale.getDefault().getLanguage();
        if ("ko".equals(language)) {
            return LocalCd.KOR;
        } else if ("ja".equals(language)) {
            return LocalCd.JPN;
        } else if ("zh".equals(language)) {
            return LocalCd.ZHO;
        }
        return LocalCd.ENG;
    }

    /**
     * The telephony device id, or def when it can't be read (no permission, or not allowed since
     * Android 10).
     */
    public static String getTelephonyDeviceId(Context context, String def) {
        try {
            // Without permission getDeviceId throws SecurityException, which is caught below; an
            // empty id also falls back to def.
            String deviceId = context.getSystemService(TelephonyManager.class).getDeviceId();
            return TextUtils.isEmpty(deviceId) ? def : deviceId;
        } catch (SecurityException e) {
            return def;
        }
    }

    public static String getMyNumber(Context context) {
        try {
            String number = context.getSystemService(TelephonyManager.class).getLine1Number();
            // A null number becomes "", the same answer as a denied permission.
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String getOrCreate(String key) {
        String uuid = PPDataCacheManager.getString(key, null);
        // isEmpty covers both a missing key and a stored empty string; either way a new random
        // UUID is created and stored.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PPDataCacheManager.putString(key, uuid);
        }
        return uuid;
    }

    /**
     * The UUID shared with the publisher's other apps; PPProvider serves it at /uuid.
     */
    public static String getShareUuid() {
        return getOrCreate(KEY_UUID_SHARE);
    }

    public static String getShareUuid_share() {
        return getShareUuid();
    }

    /**
     * This app's own UUID.
     */
    public static String getAloneUuid() {
        return getOrCreate(KEY_UUID_ALONE);
    }

    /**
     * The standalone UUID made before, or null when there is none.
     */
    public static String getAloneUuid_test() {
        // Unlike getAloneUuid, this never creates or stores a UUID.
        return PPDataCacheManager.getString(KEY_UUID_ALONE, null);
    }

    public static String getUdid(String uuid, String deviceId) {
        // nameUUIDFromBytes gives a version 3, MD5-based UUID, so the same uuid and deviceId
        // always produce the same result.
        return UUID.nameUUIDFromBytes((uuid + ":" + deviceId).getBytes()).toString();
    }
}
