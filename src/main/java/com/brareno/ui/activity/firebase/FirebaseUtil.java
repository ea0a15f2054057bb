package com.brareno.ui.activity.firebase;

import com.brareno.core.internal.PPCore;
import com.google.gson.JsonObject;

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
     * under the key "firebase_error", fire-and-forget.
     */
    public static void sendElkFirebaseError(String errorCode, String message, String errorPos) {
        JsonObject record = new JsonObject();
        record.addProperty("error_code", errorCode);
        record.addProperty("message", message);
        record.addProperty("error_pos", errorPos);
        PPCore.getInstance().executeElk_CustomSend(ELK_KEY, record.toString());
    }
}
