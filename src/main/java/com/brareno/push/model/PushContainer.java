/*
 * Builds the settings for one push notification from a JSON payload, all inside the constructor.
 * The payload supplies the locale-aware title and content, color strings, image and icon
 * references, default alert flags, vibration and light patterns, behavior flags, priority and
 * badge. The constructor stores the context first because parsing reads dark mode and app metadata
 * through it. Color fields keep the raw AARRGGBB text, and getters convert it with argb on each
 * call. Array getters return the stored arrays themselves.
 */
package com.brareno.push.model;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.device.model.LocalCd;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.ui.PPAppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushContainer {
    private static final String PP_GCM_CONTENT_WORD = "content";
    private static final String PP_GCM_TITLE_WORD = "title";

    /**
     * Default colors are eight-digit AARRGGBB hex strings. isCustomView compares the stored
     * strings against the light-mode defaults.
     */
    private static final String PP_GCM_COLOR_BG_DEFAULT = "FFFFFFFF";

    private static final String PP_GCM_COLOR_TITLE_DEFAULT = "FF000000";
    private static final String PP_GCM_COLOR_TITLE_DARK_MODE_DEFAULT = "FFFFFFFF";

    private static final String PP_GCM_COLOR_CONTENT_DEFAULT = "FF000000";
    private static final String PP_GCM_COLOR_CONTENT_DARK_MODE_DEFAULT = "FFFFFFFF";

    private static final PPLogger logger = PPLoggerManager.getLogger(PushContainer.class);

    private final Context mContext;
    private int alarmId;
    private long mId;
    private String mType;
    private String mTitle;
    private String mContent;
    private String mUrl;
    private String mTitleColorStr;
    private String mNotifyBgColorStr;
    private String mContentColorStr;
    private String mGcmNotificationLargeIcon;
    private String mNotifyBgImageUrl;
    private String mNotifyTopBgImageUrl;
    /**
     * Used until the payload carries a non-empty "defaults" value, which replaces this whole mask.
     */
    private int mDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
    /**
     * Kept only when the vibrate bit is off or no pattern comes from the payload or from metadata.
     */
    private long[] mVibrates = new long[]{500, 500};
    /**
     * Element 0 is an ARGB color and elements 1 and 2 are plain integers; the "lights" key
     * replaces all three together.
     */
    private int[] mLights = new int[]{Color.WHITE, 0, 0};
    private boolean mOnGoing = false;
    private boolean mAutoCancel = true;
    private boolean mOnlyAlertOnce = true;
    private int mPriority = Notification.PRIORITY_DEFAULT;
    private String mExtraInfo;
    private int mBadge = 0;
    private boolean mIncr = false;

    /**
     * mContext must be set before setPushMessage, because parsing calls isDarkMode and
     * getAppMetadata with it.
     */
    public PushContainer(Context context, JSONObject json) {
        mContext = context;
        setPushMessage(json);
    }

    /**
     * Reads two hex digits per channel and shifts them into place: "FF336699" gives 0xFF000000 |
     * 0x330000 | 0x6600 | 0x99 = 0xFF336699. An empty string gives 0 (fully transparent). Text
     * shorter than eight characters or with non-hex digits throws.
     */
    private int argb(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int a = (Integer.parseInt(text.substring(0, 2), 16) & 0xFF) << 24;
        int r = (Integer.parseInt(text.substring(2, 4), 16) & 0xFF) << 16;
        int g = (Integer.parseInt(text.substring(4, 6), 16) & 0xFF) << 8;
        int b = Integer.parseInt(text.substring(6, 8), 16) & 0xFF;
        return a | r | g | b;
    }

    private void setPushMessage(JSONObject push) {
        // Missing numeric keys give 0, and a missing "type" gives an empty string, which makes
        // isAvailable false.
        mId = push.optLong("send_id", 0);
        alarmId = push.optInt("id", 0);
        mType = push.optString("type");

        // Without a plain "title" key, both title and content come from keys suffixed with the
        // device locale. Any locale other than the three listed falls back to the ENG keys. A
        // plain "content" key is read only when "title" is present.
        if (!push.has(PP_GCM_TITLE_WORD)) {
            LocalCd localCd = PPDeviceUtil.getLocaleCode();
            if (LocalCd.KOR == localCd) {
                mTitle = push.optString(PP_GCM_TITLE_WORD + "." + LocalCd.KOR);
                mContent = push.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.KOR);
            } else if (LocalCd.JPN == localCd) {
                mTitle = push.optString(PP_GCM_TITLE_WORD + "." + LocalCd.JPN);
                mContent = push.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.JPN);
            } else if (LocalCd.ZHO == localCd) {
                mTitle = push.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ZHO);
                mContent = push.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ZHO);
            } else {
                mTitle = push.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ENG);
                mContent = push.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ENG);
            }
        } else {
            mTitle = push.optString(PP_GCM_TITLE_WORD);
            mContent = push.optString(PP_GCM_CONTENT_WORD);
        }

        mUrl = push.optString("url");
        mNotifyBgColorStr = push.optString("noti_bg_color", PP_GCM_COLOR_BG_DEFAULT);
        // Dark mode only changes the fallbacks for title and content colors; values sent in the
        // payload are used in either mode.
        if (PPAppUtil.isDarkMode(mContext)) {
            mTitleColorStr = push.optString("title_color", PP_GCM_COLOR_TITLE_DARK_MODE_DEFAULT);
            mContentColorStr = push.optString("content_color", PP_GCM_COLOR_CONTENT_DARK_MODE_DEFAULT);
        } else {
            mTitleColorStr = push.optString("title_color", PP_GCM_COLOR_TITLE_DEFAULT);
            mContentColorStr = push.optString("content_color", PP_GCM_COLOR_CONTENT_DEFAULT);
        }
        mGcmNotificationLargeIcon = push.optString("gcm_notification_large_icon");
        mNotifyBgImageUrl = push.optString("noti_bg_image_url");
        mNotifyTopBgImageUrl = push.optString("noti_top_bg_image_url");
        mExtraInfo = push.optString("extra_info");

        // Example: "vibrate | sound" splits and trims to DEFAULT_VIBRATE|DEFAULT_SOUND. An "all"
        // token sets DEFAULT_ALL and stops the loop. Unrecognized tokens add nothing, so a value
        // such as "none" leaves the mask at 0 and clears the built-in vibrate and sound defaults.
        String defaults = push.optString("defaults");
        if (!TextUtils.isEmpty(defaults)) {
            String[] ds = defaults.split("\\|");
            logger.d("defaults : %s, %d", defaults, ds.length);

            int flag = 0;
            for (String d : ds) {
                if (d.trim().equals("all")) {
                    flag = Notification.DEFAULT_ALL;
                    break;
                } else if (d.trim().equals("vibrate")) {
                    flag |= Notification.DEFAULT_VIBRATE;
                } else if (d.trim().equals("sound")) {
                    flag |= Notification.DEFAULT_SOUND;
                } else if (d.trim().equals("light")) {
                    flag |= Notification.DEFAULT_LIGHTS;
                }
            }
            mDefaults = flag;
            logger.d("notification options receive : %s", mDefaults);
        }
        // The vibration pattern is resolved only when the final mask has the vibrate bit. A
        // payload array takes precedence; non-numeric entries become 0. Otherwise the
        // "push_vibrate" metadata text is parsed by Gson as a long array.
        if ((mDefaults & Notification.DEFAULT_VIBRATE) != 0) {
            JSONArray vibrates = push.optJSONArray("vibrates");
            if (vibrates != null) {
                mVibrates = new long[vibrates.length()];
                for (int i = 0; i < vibrates.length(); i++) {
                    mVibrates[i] = vibrates.optLong(i);
                    logger.d("vibrate %d : %d", i, mVibrates[i]);
                }
            } else {
                String metaVibrates = PPAppUtil.getAppMetadata(mContext, "push_vibrate");
                if (!TextUtils.isEmpty(metaVibrates)) {
                    mVibrates = PPGsonManager.getInstance().fromJson(metaVibrates, long[].class);
                }
            }
        }
        // Example: "FF00FF00,1000,500" gives {0xFF00FF00, 1000, 500}. Any split count other than
        // three keeps the default. The second and third parts are parsed untrimmed, so a space
        // after a comma throws.
        if ((mDefaults & Notification.DEFAULT_LIGHTS) != 0) {
            String strLights = push.optString("lights");
            if (!TextUtils.isEmpty(strLights)) {
                String[] lights = strLights.split(",");
                if (lights.length == 3) {
                    mLights = new int[]{argb(lights[0]), Integer.parseInt(lights[1]), Integer.parseInt(lights[2])};
                }
            }
        }

        // These flags are enabled only by the exact text "true"; "TRUE" or "1" count as false.
        String ongoing = push.optString("ongoing", "false");
        mOnGoing = ongoing.equals("true");

        String autoCancel = push.optString("auto_cancel", "true");
        mAutoCancel = autoCancel.equals("true");

        String onlyAlertOnce = push.optString("only_alert_once", "true");
        mOnlyAlertOnce = onlyAlertOnce.equals("true");

        // Unknown priority text falls to PRIORITY_DEFAULT, the same result as "default" or a
        // missing key.
        String priority = push.optString("priority", "default");
        switch (priority) {
            case "max":
                mPriority = Notification.PRIORITY_MAX;
                break;
            case "high":
                mPriority = Notification.PRIORITY_HIGH;
                break;
            case "default":
                mPriority = Notification.PRIORITY_DEFAULT;
                break;
            case "low":
                mPriority = Notification.PRIORITY_LOW;
                break;
            case "min":
                mPriority = Notification.PRIORITY_MIN;
                break;
            default:
                mPriority = Notification.PRIORITY_DEFAULT;
                break;
        }

        // A missing badge is 0.
        mBadge = push.optInt("badge");

        // Like the other flags, only the exact string "true" sets mIncr.
        String incr = push.optString("incr", "false");
        mIncr = incr.equals("true");
    }

    public int getAlarmId() {
        return alarmId;
    }

    public int getBadge() {
        return mBadge;
    }

    /**
     * Converts the stored string on each call, so an invalid payload color throws here rather than
     * during parsing.
     */
    public int getContentColor() {
        return argb(mContentColorStr);
    }

    /**
     * Content is rendered as HTML only when it contains both "<" and "</". For example,
     * "<b>Sale</b>" is styled, while "a < b" is returned unchanged.
     */
    public CharSequence getContentForHtml() {
        if (mContent.contains("<") && mContent.contains("</")) {
            return Html.fromHtml(mContent);
        } else {
            return mContent;
        }
    }

    public int getDefaults() {
        return mDefaults;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public String getGcmNotificationLargeIcon() {
        return mGcmNotificationLargeIcon;
    }

    public long getId() {
        return mId;
    }

    public int[] getLights() {
        return mLights;
    }

    public int getNotifyBgColor() {
        return argb(mNotifyBgColorStr);
    }

    public String getNotifyBgImageUrl() {
        return mNotifyBgImageUrl;
    }

    public String getNotifyTopBgImageUrl() {
        return mNotifyTopBgImageUrl;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getTitleColor() {
        return argb(mTitleColorStr);
    }

    /**
     * Uses the same "<" and "</" check as the content getter.
     */
    public CharSequence getTitleForHtml() {
        if (mTitle.contains("<") && mTitle.contains("</")) {
            return Html.fromHtml(mTitle);
        } else {
            return mTitle;
        }
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public long[] getVibrates() {
        return mVibrates;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    /**
     * False whenever the type, the title or the content resolved to empty. This includes payloads
     * whose locale-specific keys are missing for the device locale.
     */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mContent);
    }

    /**
     * True if any color string differs from its light-mode default, or if either background image
     * URL is non-empty. In dark mode with no colors sent, the title fallback is "FFFFFFFF", which
     * differs from "FF000000", so this returns true.
     */
    public boolean isCustomView() {
        return !PP_GCM_COLOR_BG_DEFAULT.equals(mNotifyBgColorStr) ||
                !PP_GCM_COLOR_TITLE_DEFAULT.equals(mTitleColorStr) ||
                !PP_GCM_COLOR_CONTENT_DEFAULT.equals(mContentColorStr) ||
                !TextUtils.isEmpty(mNotifyBgImageUrl) ||
                !TextUtils.isEmpty(mNotifyTopBgImageUrl);
    }

    public boolean isIncr() {
        return mIncr;
    }

    public boolean isOnGoing() {
        return mOnGoing;
    }

    public boolean isOnlyAlertOnce() {
        return mOnlyAlertOnce;
    }
}
