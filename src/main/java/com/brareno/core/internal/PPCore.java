/*
 * Runs the platform server calls: request parses the envelope on a background task and chooses the
 * answer's shape from the requested type, send performs the HTTP exchange, and the helpers
 * (config, push registration, open count) build JSON bodies on top of them. The singleton also
 * keeps the session's access token, which send puts in an access_token header on authenticated
 * calls and notifyTokenExpired clears, along with the last AppConfig loaded. Token, config and
 * expired body are volatile because background tasks write them and other threads read them.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.task.ServerRequestThread;
import com.brareno.core.internal.task.TimeoutAsyncTask;
import com.brareno.core.model.AppConfig;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.dialog.PPAlertDialog;
import com.brareno.ui.internal.JSONManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's core: context, main-looper handler, session and the platform server API. Every server
 * call is a JSON request to {@code <server_url>/<path>} answered with the envelope
 * {"result_code":0,"result_msg":"..","value":{..}}.
 */
public class PPCore {
    /**
     * Data-cache key of the server base URL; getServerUrl reads it.
     */
    public static final String KEY_SERVER_URL = "server_url";
    /**
     * In milliseconds: the connect and read timeout of each connection, and the timeout given to
     * the request task.
     */
    private static final int API_TIMEOUT = 15 * 1000;

    private static PPCore instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String accessToken;
    private volatile AppConfig config;
    /** The body of the last answer that said the token expired, shown by the alert. */
    private volatile String expiredBody;

    /**
     * Creates the singleton on first use; synchronized, so two threads cannot each create one.
     */
    public static synchronized PPCore getInstance() {
        if (instance == null) {
            instance = new PPCore();
        }
        return instance;
    }

    public Context getCtx() {
        return PPBase.getAppContext();
    }

    public Handler getHandler() {
        return handler;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Any non-empty token counts as logged in; null or "" counts as logged out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(accessToken);
    }

    public AppConfig getConfig() {
        return config;
    }

    /**
     * With no URL stored this returns "", and send then fails to build the URL
     * (MalformedURLException is an IOException), which is reported as RequestFailException.
     */
    public String getServerUrl() {
        return PPDataCacheManager.getString(KEY_SERVER_URL, "");
    }

    /**
     * Clears the session and shows the token-expired alert; closing it reports onLoginFail.
     */
    public void notifyTokenExpired() {
        // The token is cleared first, so isLoggedIn is already false when the alert appears.
        accessToken = null;
        Intent intent = new Intent(getCtx(), PPAlertDialog.class);
        // NEW_TASK is required because the application context, not an activity, starts the alert.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("diagId", PPAlertDialog.DIAG_TOKEN_EXPIRED_ERROR);
        // The body that request saved when it last saw the expired code, or null if that has not
        // happened yet.
        intent.putExtra(PPAlertDialog.BUNDLE_LOGIN_ERROR_JSONSTRING, expiredBody);
        getCtx().startActivity(intent);
    }

    public <T> void api(String path, Object body, boolean requiresAuth, Class<T> type, ApiCallback<T> callback) {
        request("POST", path, body, requiresAuth, type, callback);
    }

    public void api(String path, Object body, boolean requiresAuth, PPCallback callback) {
        request("POST", path, body, requiresAuth, callback);
    }

    /**
     * Answers the PPCallback with the whole envelope, or with the error composed by JSONManager.
     */
    public void request(String method, String path, Object body, boolean requiresAuth, final PPCallback callback) {
        // Asks for String, so a success hands the game the whole response envelope rather than
        // only its value.
        request(method, path, body, requiresAuth, String.class, new ApiCallbackAdapter<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(JSONManager.composeDelegateMsg(throwable, null));
            }
        });
    }

    /**
     * The one generic API call. String gives the whole response body, JsonObject the "value", any
     * other type the "value" read with Gson. A non-zero result_code fails with ApiFailException
     * (TokenExpiredException for the expired code), an unreachable server with
     * RequestFailException.
     */
    public <T> void request(final String method, final String path, final Object body, final boolean requiresAuth,
                            final Class<T> type, ApiCallback<T> callback) {
        // executeOnExecutor on THREAD_POOL_EXECUTOR lets several requests run in parallel instead
        // of queueing on AsyncTask's serial executor.
        new TimeoutAsyncTask<T, Void>(callback, API_TIMEOUT) {
            @Override
            protected T doWork(Void params) throws Throwable {
                String response = send(method, path, body, requiresAuth);
                JsonObject envelope;
                try {
                    // A body that is not a JSON object, such as an HTML error page, throws here
                    // and is reported as a network failure.
                    envelope = JsonParser.parseString(response).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new RequestFailException(e);
                }
                int resultCode = envelope.get("result_code").getAsInt();
                String resultMsg = envelope.has("result_msg") ? envelope.get("result_msg").getAsString() : "";
                // The expired code is tested before the general non-zero test so that it gets its
                // own exception type: result_code 4011 throws TokenExpiredException, while 5000
                // throws ApiFailException.
                if (resultCode == ErrorCode.API_ERR_TOKEN_EXPIRED.code) {
                    expiredBody = response;
                    throw new TokenExpiredException(resultCode, resultMsg);
                }
                if (resultCode != 0) {
                    throw new ApiFailException(resultCode, resultMsg);
                }
                // A String type asks for the raw body with the envelope included, so the cast
                // always succeeds.
                if (type == String.class) {
                    return type.cast(response);
                }
                // A missing or JSON-null value is read as {}, so a class type yields an instance
                // with default fields rather than null.
                JsonElement value = envelope.has("value") && !envelope.get("value").isJsonNull() ? envelope.get("value") : new JsonObject();
                return PPGsonManager.getInstance().fromJson(value, type);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private String send(String method, String path, Object body, boolean requiresAuth) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getServerUrl() + "/" + path).openConnection();
            conn.setConnectTimeout(API_TIMEOUT);
            conn.setReadTimeout(API_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json");
            if (requiresAuth) {
                // An authenticated call made before login still sends the header, with an empty
                // value.
                conn.setRequestProperty("access_token", accessToken == null ? "" : accessToken);
            }
            // HttpURLConnection knows no PATCH: it goes as a POST that names the method.
            if ("PATCH".equalsIgnoreCase(method)) {
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                method = "POST";
            }
            conn.setRequestMethod(method.toUpperCase());
            // A body is written only for non-GET methods; a String is sent as is and any other
            // object as Gson JSON, both in UTF-8.
            if (!"GET".equalsIgnoreCase(method) && body != null) {
                byte[] bytes = (body instanceof String ? (String) body : PPGsonManager.getInstance().toJson(body))
                        .getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }
            // getResponseCode sends the request; any status but 200, other 2xx codes included,
            // fails as IOException and so becomes RequestFailException.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new RequestFailException(e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure, after the body has been read into memory.
                conn.disconnect();
            }
        }
    }

    /**
     * Loads the app config (kept for getConfig) and hands it to the signature check.
     */
    public void getAppSignatures(final ApiCallback<JsonObject> callback) {
        // Sent without the access token, so it works before login, with an empty JSON object as
        // the body.
        api("app/config", new JsonObject(), false, JsonObject.class, new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // The value is read a second time into AppConfig and cached for getConfig before
                // the callback receives the raw JSON.
                config = PPGsonManager.getInstance().fromJson(result, AppConfig.class);
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    public void registerFCM(String token, ApiCallback<RegisterTokenResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // Sent with the access token header; the value is read into RegisterTokenResult.
        api("push/register", body, true, RegisterTokenResult.class, callback);
    }

    public void sendPushOpenCount(ApiCallback<String> callback, String sendId) {
        JsonObject body = new JsonObject();
        body.addProperty("send_id", sendId);
        // Sent without the access token; the callback receives the whole response envelope as a
        // String.
        api("push/open", body, false, String.class, callback);
    }

    /**
     * Fire-and-forget log record to the ELK endpoint.
     */
    public void executeElk_CustomSend(String key, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("message", message);
        // Goes through its own thread rather than request, so no envelope is parsed and the caller
        // gets no answer.
        new ServerRequestThread(getServerUrl() + "/log/elk", body.toString()).start();
    }
}
