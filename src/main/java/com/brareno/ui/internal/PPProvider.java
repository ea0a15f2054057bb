/*
 * A ContentProvider whose onCreate initializes PPBase with the provider's context. Its only
 * working query returns a shared UUID read from PPDataCacheManager at the path "/uuid", and the
 * write methods and getType change or return nothing.
 */
package com.brareno.ui.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;

public class PPProvider extends ContentProvider {
    private static PPLogger logger = PPLoggerManager.getLogger(PPProvider.class);


    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        // Reports zero rows affected; nothing is stored or removed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // A failed initialization is only logged, and onCreate still returns true, so the provider
        // stays registered and can answer queries.
        try {
            PPLog.e("PPProvider onCreate");
            PPBase.initialize(getContext());
        } catch (Exception e) {
            logger.d("Failed to auto initialize the PP SDK", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4) {
        if (uri == null) {
            return null;
        }
        String urlPath = uri.getPath();
        // Only the path is compared; the projection, selection and sort arguments are ignored, and
        // any other path returns null.
        if ("/uuid".equals(urlPath)) {
            String column[] = new String[]{"uuid"};
            MatrixCursor result = new MatrixCursor(column);
            // When the value is missing or empty, the cursor keeps its "uuid" column but has zero
            // rows instead of being null.
            String uuid = PPDataCacheManager.getString("pp_uuid_share", null);
            if (!TextUtils.isEmpty(uuid)) {
                result.addRow(new Object[]{uuid});
            }
            return result;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String arg2, String[] arg3) {
        return 0;
    }

}
