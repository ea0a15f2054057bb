package com.brareno.ui.activity.firebase;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;

import org.json.JSONObject;

/**
 * Helpers shared by the Firebase sign-in activities.
 */
public class FirebaseUtil {

    /**
     * The ELK log key under which Firebase sign-in errors are sent.
     */
    static final String ELK_KEY = "firebase_error";

    private FirebaseUtil() {
    }

    /**
     * Ships one error record to the ELK log: {"error_code":..,"message":..,"error_pos":..}, sent
     * under the key "firebase_error". A null value is sent as "". Sending is fire-and-forget, and a
     * failure to send is only logged, so it never breaks the sign-in flow that reports it.
     */
    public static void sendElkFirebaseError(String errorCode, String message, String errorPos) {
        try {
            JSONObject record = new JSONObject();
            record.put("error_code", errorCode == null ? "" : errorCode);
            record.put("message", message == null ? "" : message);
            record.put("error_pos", errorPos == null ? "" : errorPos);
            PPLog.e("Firebaseauth", "elk " + ELK_KEY + " : " + record);
            PPCore.getInstance().executeElk_CustomSend(ELK_KEY, record.toString());
        } catch (Exception e) {
            PPLog.e("Firebaseauth", "sendElkFirebaseError failed", e);
        }
    }
}
