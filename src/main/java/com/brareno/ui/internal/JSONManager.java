/*
 * Builds the JSON strings the game receives and passes them to the main delegate's callbacks.
 * compose writes every envelope, composeDelegateMsg picks its code and message from either a plain
 * int or a Throwable's type, and the invoke methods look up the delegate on each call and drop the
 * event when none is available.
 */
package com.brareno.ui.internal;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.firebase.FirebaseErrorCode;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Writes the JSON bodies the game receives, in the server's envelope
 * {"result_code":..,"result_msg":..,"value":{..}}, and hands events to the main delegate.
 */
public class JSONManager {
    private static final int CODE_NETWORK_ERROR = 911;
    private static final int CODE_AUTH_FAIL = 600;
    private static final int CODE_FAIL = 900;

    /**
     * A null message becomes an empty result_msg, and a null value leaves the "value" key out
     * entirely; the map is wrapped by JSONObject's map constructor.
     */
    private static String compose(int code, String message, Map<String, Object> value) {
        try {
            JSONObject json = new JSONObject();
            json.put("result_code", code);
            json.put("result_msg", message == null ? "" : message);
            if (value != null) {
                json.put("value", new JSONObject(value));
            }
            return json.toString();
        } catch (JSONException e) {
            // Falls back to an envelope holding only the code, so the caller still gets a readable
            // result_code, for example {"result_code":911}.
            return "{\"result_code\":" + code + "}";
        }
    }

    /**
     * The message is always empty here; 0 is the success code, as invokeOnInspection passes it.
     */
    public static String composeDelegateMsg(int code, Map<String, Object> value) {
        return compose(code, "", value);
    }

    /**
     * The code and message come from the error: the server's own for ApiFailException, Firebase's
     * for FirebaseAuthException, 911 for a network failure, 600 for no error given, else 900.
     */
    public static String composeDelegateMsg(Throwable throwable, Map<String, Object> value) {
        if (throwable == null) {
            return compose(CODE_AUTH_FAIL, "", value);
        } else if (throwable instanceof ApiFailException) {
            ApiFailException e = (ApiFailException) throwable;
            // The server's own resultCode and resultMsg pass through unchanged.
            return compose(e.resultCode, e.resultMsg, value);
        } else if (throwable instanceof FirebaseAuthException) {
            FirebaseAuthException e = (FirebaseAuthException) throwable;
            // The Firebase code string is mapped through FirebaseErrorCode: "ERROR_USER_NOT_FOUND"
            // gives 601, and an unlisted string gives 600.
            return compose(FirebaseErrorCode.getErrorCode(e.getErrorCode()), e.getMessage(), value);
        } else if (throwable instanceof RequestFailException || throwable instanceof TimeoutException) {
            // The message is throwable.toString(), the class name plus its message.
            return compose(CODE_NETWORK_ERROR, throwable.toString(), value);
        }
        return compose(CODE_FAIL, throwable.toString(), value);
    }

    public static String composeDelegateMsg(Throwable throwable) {
        return composeDelegateMsg(throwable, null);
    }

    /**
     * task is not read; the conflict list goes into value, and the code comes from e as in
     * composeDelegateMsg.
     */
    public static String makeErrorMessageFirebaseEx(Task<AuthResult> task, FirebaseAuthException e, JSONArray conflictList) {
        Map<String, Object> value = Util.newMap();
        value.put("conflict_list", conflictList);
        return composeDelegateMsg(e, value);
    }

    /**
     * Null when PPImpl has no valid instance, so each invoke method then does nothing.
     */
    private static PPDelegate delegate() {
        PPImpl impl = PPImpl.getInstanceIfValid();
        return impl == null ? null : impl.getDelegate();
    }

    public static void invokeInvalidAppSignature(Throwable throwable) {
        PPDelegate delegate = delegate();
        if (delegate != null) {
            // A null throwable here yields result_code 600.
            delegate.onInvalidAppSignature(composeDelegateMsg(throwable, null));
        }
    }

    public static void invokeOnLoginFail(String json) {
        PPDelegate delegate = delegate();
        if (delegate != null) {
            // json is passed on unchanged, not wrapped in a new envelope.
            delegate.onLoginFail(json);
        }
    }

    public static void invokeOnInspection(String inspection, String confirm, String startDt, String endDt, String title, String body) {
        PPDelegate delegate = delegate();
        if (delegate != null) {
            Map<String, Object> value = Util.newMap();
            value.put("inspection", inspection);
            value.put("confirm", confirm);
            value.put("start_dt", startDt);
            value.put("end_dt", endDt);
            value.put("title", title);
            value.put("body", body);
            // Sent as result_code 0, with the dates under the keys start_dt and end_dt.
            delegate.onInspection(composeDelegateMsg(0, value));
        }
    }
}
