package com.brareno.badge.internal;

import android.content.Context;

import com.brareno.badge.PPBadge;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;

/**
 * Keeps the badge count in the data cache as a string. Showing the count on the launcher icon
 * needs a launcher on a device, so the count is only stored; the notification channel already
 * asks for a badge dot (setShowBadge).
 */
public class PPBadgeImpl implements PPBadge {
    private static final String KEY_BADGE_COUNT = "pp_badge_count";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPBadgeImpl.class);

    @Override
    public int getBadgeCount() {
        return (int) PPDataCacheManager.getLong(KEY_BADGE_COUNT, 0);
    }

    @Override
    public void setBadgeCount(Context context, int count, int reserved) {
        int badge = Math.max(count, 0);
        logger.i("setBadgeCount, count : %d", badge);
        PPDataCacheManager.putString(KEY_BADGE_COUNT, Integer.toString(badge));
    }
}
