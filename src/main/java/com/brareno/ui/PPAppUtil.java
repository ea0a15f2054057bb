/*
 * Small static helpers over an app Context: a foreground check answered by the push module's
 * PPMsgUtil, string resources and manifest meta-data looked up by name, and the current night-mode
 * setting.
 */
package com.brareno.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.brareno.push.util.PPMsgUtil;

public class PPAppUtil {
    public static boolean isAppForeground(Context context) {
        return PPMsgUtil.isAppForeground(context);
    }

    /**
     * A string resource of the app, looked up by name; null when the app has none.
     */
    public static String getString(Context context, String resName) {
        // getIdentifier returns 0 when the app has no string resource of that name, which is why 0
        // maps to null.
        int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return resId == 0 ? null : context.getString(resId);
    }

    public static boolean isDarkMode(Context context) {
        // The mask keeps only the night bits of uiMode, so other bits of the configuration do not
        // affect the comparison.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A manifest meta-data value of the app, or null.
     */
    public static String getAppMetadata(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
