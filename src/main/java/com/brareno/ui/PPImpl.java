/*
 * Implements PP as a process-wide singleton created by initialize, which must run first: it sets
 * up the base layer and Firebase, keeps the application context, and routes received pushes to the
 * current delegate. Member calls build small JSON bodies and send them through PPCore. Every
 * login, link-free swap and SNS path ends in login, which stores the access token from the answer
 * before the caller hears of success. Logout and leave clear that token and the cached guest
 * answer. Consent flags are mirrored in the data cache as "true" or "false" strings, and the
 * server is told through send.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.task.ServerRequestThread;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.task.PPWorkThread;
import com.brareno.device.PPDevice;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPFCMRegister;
import com.brareno.ui.activity.firebase.AppleAuth;
import com.brareno.ui.activity.firebase.FacebookAuth;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.brareno.ui.internal.AppSecurityValidator;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.googleplay.GooglePlayBilling;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The SDK behind PP: members and sessions on the platform server, web pages, policies and logs
 * here; purchases in GooglePlayBilling; pushes in the push module.
 */
public class PPImpl implements PP {
    /**
     * Holds the raw answer of the last successful guest login. loginByGamePlayIdGuestCache returns
     * it, and endSession removes it.
     */
    private static final String KEY_LOGIN_CACHE = "pp_login_cache";
    /**
     * The three consent keys store Boolean.toString values. Readers compare against "true" with
     * "false" as the default, so a missing key reads as not granted.
     */
    private static final String KEY_AD_TERM = "pp_ad_term";
    private static final String KEY_AD_NIGHT_TERM = "pp_ad_night_term";
    private static final String KEY_PUBLISHER_POLICY = "pp_publisher_policy";

    /**
     * Each initialize call replaces this field. The push listener reads instance.delegate when a
     * push arrives, so the push reaches whichever instance and delegate are current at that
     * moment.
     */
    private static PPImpl instance;

    /**
     * initialize passes getApplicationContext here, so the static singleton does not keep an
     * Activity alive.
     */
    private final Context context;
    private final PPCore core = PPCore.getInstance();
    private final GooglePlayBilling billing;
    private PPDelegate delegate;

    private PPImpl(Context context) {
        this.context = context;
        this.billing = new GooglePlayBilling(context);
    }

    /**
     * Builds a new PPImpl on every call, so a delegate set on an earlier instance is not carried
     * over and must be set again.
     */
    public static PP initialize(Context context, Handler handler) {
        PPBase.initialize(context);
        // Initializes the default Firebase app only when none exists yet, so Firebase is never
        // initialized twice.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
        instance = new PPImpl(context.getApplicationContext());
        PPPush.Factory.getInstance().setOnReceivedListener(new PPCallbackAdapter<String>() {
            @Override
            public void onSuccess(String pushInfo) {
                if (instance.delegate != null) {
                    instance.delegate.onReceiveNotification(pushInfo);
                }
            }
        });
        AppSecurityValidator.getInstance().checkAppSignatureValidity();
        return instance;
    }

    /**
     * The SDK, or null before initialize.
     */
    public static PPImpl getInstanceIfValid() {
        // Hands out the static field as it is and triggers no initialization.
        return instance;
    }

    public PPDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void setMainDelegate(PPDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Keeps each property (server_url among them) in the data cache.
     */
    @Override
    public void setProperties(String jsonString) {
        // JSONObject.getString turns numbers and booleans into strings, so {"retry":3} stores "3"
        // under retry.
        try {
            JSONObject properties = new JSONObject(jsonString);
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                PPDataCacheManager.putString(key, properties.getString(key));
            }
        } catch (JSONException e) {
            PPLog.e("setProperties: invalid json", e);
        }
    }

    private static JsonObject body(String... keyValues) {
        JsonObject body = new JsonObject();
        // Reads keyValues as key and value pairs, and the i + 1 bound drops an unpaired trailing
        // key: body("a","1","b") gives {"a":"1"}. Gson's addProperty stores a null value as JSON
        // null.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    /**
     * A login answer starts the session, the push token registration and the app signature check
     * again.
     */
    private void login(String path, JsonObject body, final PPCallback callback) {
        // The false flag sends the request without a session, as send also does when no one is
        // logged in.
        core.api(path, body, false, new PPCallback() {
            @Override
            public void onSuccess(String result) {
                // The answer must be a JSON object whose value object carries access_token. The
                // token is set before startFCMRegister, which PPPushService also starts only for a
                // logged-in player.
                JsonObject value = JsonParser.parseString(result).getAsJsonObject().getAsJsonObject("value");
                core.setAccessToken(value.get("access_token").getAsString());
                PPFCMRegister.startFCMRegister(context);
                AppSecurityValidator.getInstance().checkAppSignatureValidity();
                // The caller hears of success only after the session is set, so any call it makes
                // from onSuccess already carries the token.
                callback.onSuccess(result);
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });
    }

    private void logout(final PPCallback callback) {
        core.api("member/logout", new JsonObject(), true, new PPCallback() {
            @Override
            public void onSuccess(String result) {
                // The local session ends whether the server accepts the logout or fails, so no
                // token is left on the device either way.
                endSession();
                // logoutByProviderSns passes a null callback, hence this check on both paths.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String result) {
                endSession();
                if (callback != null) {
                    callback.onError(result);
                }
            }
        });
    }

    private void endSession() {
        core.setAccessToken(null);
        // Also removes the cached guest answer, so loginByGamePlayIdGuestCache returns "" after a
        // logout or leave.
        PPDataCacheManager.remove(KEY_LOGIN_CACHE);
    }

    @Override
    public void loginByGamePlayIdGuest(Activity activity, final PPCallback callback) {
        JsonObject body = body("udid", PPDevice.getUdid(), "dmq_udid", PPDevice.getUdid_forDmq(),
                "android_id", PPDevice.getAndroidId(), "device_id", PPDevice.getDeviceId(),
                "phone_number", PPDevice.getPhoneNumber(), "email", PPDevice.getEmail());
        login("member/login/guest", body, new PPCallback() {
            @Override
            public void onSuccess(String result) {
                // Only the guest login is cached here. The other login paths never write
                // KEY_LOGIN_CACHE.
                PPDataCacheManager.putString(KEY_LOGIN_CACHE, result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Returns the last guest login answer at once ("" when there is none) and logs in again.
     */
    @Override
    public String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback) {
        // Read before the new login starts, so the value returned is always the previous answer,
        // even if the new login finishes quickly.
        String cached = PPDataCacheManager.getString(KEY_LOGIN_CACHE, "");
        loginByGamePlayIdGuest(activity, callback);
        return cached;
    }

    @Override
    public void loginByGlobalGuest(Activity activity, PPCallback callback) {
        login("member/login/global_guest", body("udid", PPDevice.getUdid_share()), callback);
    }

    public void loginByFirebaseAuthNeon(PPCallback callback, String type, String uid, String idToken, String action) {
        login("member/login/firebase", body("type", type, "uid", uid, "id_token", idToken, "action", action,
                "udid", PPDevice.getUdid()), callback);
    }

    @Override
    public void autoLoginByFirebaseAuth(final PPCallback callback) {
        // With no signed-in Firebase user it fails at once with code 600 instead of opening a
        // sign-in screen.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError(JSONManager.composeDelegateMsg(600, null));
            return;
        }
        // getIdToken(true) asks Firebase for a refreshed token rather than a cached one, and a
        // failure goes to the caller as an error message.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                loginByFirebaseAuthNeon(callback, "FIREBASE", user.getUid(), task.getResult().getToken(), "signin");
            } else {
                callback.onError(JSONManager.composeDelegateMsg(task.getException(), null));
            }
        });
    }

    /**
     * Starts the sign-in screen of the provider ("facebook" or "apple"); it answers the callback
     * kept under CallbackManager.LOGIN.
     */
    @Override
    public void loginByFirebaseAuth(Activity activity, PPCallback callback, String provider) {
        // Provider names compare case-insensitively, so a capitalised name picks the same screen.
        // Any other name fails with code 600.
        Class<?> screen = "apple".equalsIgnoreCase(provider) ? AppleAuth.class
                : "facebook".equalsIgnoreCase(provider) ? FacebookAuth.class : null;
        if (screen == null) {
            callback.onError(JSONManager.composeDelegateMsg(600, null));
            return;
        }
        startSnsAction(activity, callback, screen, "signin");
    }

    private void startSnsAction(Activity activity, PPCallback callback, Class<?> screen, String action) {
        // The callback is stored before the screen starts, so the screen can find it under
        // CallbackManager.LOGIN when it answers.
        CallbackManager.put(CallbackManager.LOGIN, callback);
        // SNS_ACTION tells the screen whether to sign in ("signin") or to link ("link").
        activity.startActivity(new Intent(activity, screen).putExtra("SNS_ACTION", action));
    }

    /**
     * FacebookAuth links to the signed-in Firebase user: with none, it fails here at once.
     */
    @Override
    public void SNSLinkWithFirebaseAuth(Activity activity, PPCallback callback, String accessToken) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            callback.onError(JSONManager.composeDelegateMsg(600, null));
            return;
        }
        startSnsAction(activity, callback, FacebookAuth.class, "link");
    }

    /**
     * Takes the provider whose uid is snsUid off the signed-in Firebase user, then off the member
     * on the server. With no signed-in user, or no such provider, it fails here at once.
     */
    @Override
    public void unLinkWithFirebaseAuth(Activity activity, final PPCallback callback, final String snsUid) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String providerId = null;
        if (user != null) {
            // The loop does not stop at a match, so if several providers share snsUid, the last
            // one in getProviderData is used.
            for (UserInfo info : user.getProviderData()) {
                if (info.getUid().equals(snsUid)) {
                    providerId = info.getProviderId();
                }
            }
        }
        // This also covers the no-user case, because providerId stays null when user is null. That
        // is why user.unlink below needs no null check.
        if (providerId == null) {
            callback.onError(JSONManager.composeDelegateMsg(600, null));
            return;
        }
        user.unlink(providerId).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The server unlink runs only after the Firebase unlink succeeds. Its answer goes
                // straight to the caller's callback.
                core.api("member/unlink", body("sns_uid", snsUid), true, callback);
            } else {
                callback.onError(JSONManager.composeDelegateMsg(task.getException(), null));
            }
        });
    }

    @Override
    public void logoutByFirebaseAuth(PPCallback callback) {
        // Firebase signs out on the device before the server logout, so the Firebase user is gone
        // even if the server call fails.
        FirebaseAuth.getInstance().signOut();
        logout(callback);
    }

    @Override
    public void logoutWithGooglePlay(Activity activity, PPCallback callback) {
        // Only the member session ends here. The activity argument is not used.
        logout(callback);
    }

    @Override
    public void logoutByProviderSns() {
        logout(null);
    }

    @Override
    public void loginByProviderSns(Activity activity, PPCallback callback, String pid, String provider, String sid, String accessToken) {
        login("member/login/sns", body("pid", pid, "provider", provider, "sid", sid, "sns_token", accessToken,
                "udid", PPDevice.getUdid_providerSNSlogin()), callback);
    }

    @Override
    public void swapMemberGuestToSNS(PPCallback callback, String guestToken, String accessToken) {
        // Swaps go through login, so a successful swap replaces the access token with the one in
        // the answer.
        login("member/swap/guest", body("guest_token", guestToken, "sns_token", accessToken), callback);
    }

    @Override
    public void swapMemberWithFirebaseAuth(PPCallback callback, String fromUid, String toUid, String idToken) {
        login("member/swap/firebase", body("from_uid", fromUid, "to_uid", toUid, "id_token", idToken), callback);
    }

    @Override
    public void conflictwithcheck(String provider, String snsUserId, PPCallback callback) {
        conflictwithcheckFirebase(provider, snsUserId, callback);
    }

    public void conflictwithcheckFirebase(String provider, String snsUserId, PPCallback callback) {
        // Sent without the session, like the logins.
        core.api("member/conflict", body("provider", provider, "sns_user_id", snsUserId), false, callback);
    }

    @Override
    public void checkOldMember(String oldID, String oldPWD, PPCallback callback) {
        core.api("member/check_old", body("old_id", oldID, "old_pwd", oldPWD), false, callback);
    }

    @Override
    public void leaveMember(final PPCallback callback, int reason) {
        JsonObject body = new JsonObject();
        // reason is added as a JSON number, which body() cannot do because it only adds strings.
        body.addProperty("reason", reason);
        core.api("member/leave", body, true, new PPCallback() {
            @Override
            public void onSuccess(String result) {
                // Only a successful leave ends the session. A failed leave keeps the token and the
                // cache.
                endSession();
                callback.onSuccess(result);
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Opens {@code <server_url>/page/<page>} for the nation and language (the device's when not
     * given); false when no server is set.
     */
    private boolean openPage(Activity activity, String page, String nationCode, String lang) {
        String serverUrl = core.getServerUrl();
        if (TextUtils.isEmpty(serverUrl)) {
            return false;
        }
        // A missing code falls back to the device locale. For example,
        // openCustomerCenter(activity) on an en_US device opens
        // <server_url>/page/customer_center?nation_cd=US&lang=en.
        String nation = TextUtils.isEmpty(nationCode) ? Locale.getDefault().getCountry() : nationCode;
        String language = TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;
        UIHelper.openUrlWithInternalBrowser(activity, serverUrl + "/page/" + page + "?nation_cd=" + nation + "&lang=" + language);
        return true;
    }

    @Override
    public boolean openCustomerCenter(Activity activity) {
        return openPage(activity, "customer_center", null, null);
    }

    @Override
    public boolean openCustomerCenter(Activity activity, String nationCode) {
        return openPage(activity, "customer_center", nationCode, null);
    }

    @Override
    public boolean openCustomerCenter(Activity activity, String nationCode, String lang) {
        return openPage(activity, "customer_center", nationCode, lang);
    }

    @Override
    public void openPersonalPolicy(Activity activity) {
        // openPage's result is dropped, so these void variants give no sign when no server is set.
        openPage(activity, "personal_policy", null, null);
    }

    @Override
    public void openPrivacyPolicy(Activity activity, String nationCode) {
        openPage(activity, "privacy_policy", nationCode, null);
    }

    @Override
    public void openTermsAndPolicy(Activity activity) {
        openPage(activity, "terms", null, null);
    }

    @Override
    public void openTermsAndPolicy(Activity activity, String nationCode) {
        openPage(activity, "terms", nationCode, null);
    }

    @Override
    public void openTermsAndPolicy(Activity activity, String nationCode, String lang) {
        openPage(activity, "terms", nationCode, lang);
    }

    /**
     * A maintenance notice opens PPInspectionDialog; with none, onInspection says so at once.
     */
    @Override
    public void getBannerRoutine(final Activity activity) {
        core.api("banner/inspection", new JsonObject(), false, JsonObject.class, new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject notice) {
                // A notice without a title means no maintenance: the game hears "N","N" through
                // JSONManager and no dialog opens.
                if (!notice.has("title")) {
                    JSONManager.invokeOnInspection("N", "N", null, null, null, null);
                    return;
                }
                Intent intent = new Intent(activity, PPInspectionDialog.class);
                // The server's start_dt and end_dt keys are passed on as the extras startDt and
                // endDt, next to title and body.
                intent.putExtra("title", notice.get("title").getAsString());
                intent.putExtra("body", notice.get("body").getAsString());
                intent.putExtra("startDt", notice.get("start_dt").getAsString());
                intent.putExtra("endDt", notice.get("end_dt").getAsString());
                activity.startActivity(intent);
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors go to the delegate, since this call has no callback. With no delegate set
                // they are dropped.
                if (delegate != null) {
                    delegate.onInspection(JSONManager.composeDelegateMsg(throwable, null));
                }
            }
        });
    }

    /**
     * Consents and tracking may come before a login: the session goes along when there is one.
     */
    private void send(String path, JsonObject body) {
        // The ApiCallbackAdapter overrides nothing, so the answer to these sends never reaches a
        // caller.
        core.api(path, body, core.isLoggedIn(), String.class, new ApiCallbackAdapter<String>());
    }

    private void advertisePolicy(boolean ad, Boolean night, JsonObject body) {
        // A null night keeps the stored night value. For example, setAdvertisePolicy(ad, push)
        // with "true" stored writes night as true again.
        setAdvertisePolicyLocal(ad, night == null ? isAdvertiseNightTerm() : night);
        body.addProperty("ad", ad);
        // Read back after the store above, so the night value sent always matches the one just
        // saved.
        body.addProperty("night", isAdvertiseNightTerm());
        send("policy/advertise", body);
    }

    @Override
    public void setAdvertisePolicy(boolean ad, boolean push) {
        JsonObject body = new JsonObject();
        body.addProperty("push", push);
        advertisePolicy(ad, null, body);
    }

    @Override
    public void setAdvertisePolicy(boolean ad, boolean night, boolean push) {
        JsonObject body = new JsonObject();
        body.addProperty("push", push);
        advertisePolicy(ad, night, body);
    }

    @Override
    public void setAdvertisePolicy(boolean ad, boolean night, String message) {
        advertisePolicy(ad, night, body("message", message));
    }

    @Override
    public void setAdvertisePolicyLocal(boolean ad, boolean night) {
        PPDataCacheManager.putString(KEY_AD_TERM, Boolean.toString(ad));
        PPDataCacheManager.putString(KEY_AD_NIGHT_TERM, Boolean.toString(night));
    }

    @Override
    public boolean isAdvertiseTerm() {
        // Any stored value other than exactly "true" reads as false, and so does a missing key.
        return "true".equals(PPDataCacheManager.getString(KEY_AD_TERM, "false"));
    }

    @Override
    public boolean isAdvertiseNightTerm() {
        return "true".equals(PPDataCacheManager.getString(KEY_AD_NIGHT_TERM, "false"));
    }

    @Override
    public boolean isPrivacyPolicy() {
        // Reports the publisher consent stored by setPublisherPolicy; no separate privacy flag
        // exists here.
        return "true".equals(PPDataCacheManager.getString(KEY_PUBLISHER_POLICY, "false"));
    }

    @Override
    public void setPublisherPolicy(boolean isApproved) {
        // Stored on the device before the server send, so isPrivacyPolicy reflects the choice even
        // if the request fails.
        PPDataCacheManager.putString(KEY_PUBLISHER_POLICY, Boolean.toString(isApproved));
        JsonObject body = new JsonObject();
        body.addProperty("approved", isApproved);
        send("policy/publisher", body);
    }

    @Override
    public void checkPublisherPolicy(Activity activity, PPCallback callback) {
        checkPublisherPolicy(activity, callback, null);
    }

    @Override
    public void checkPublisherPolicy(Activity activity, PPCallback callback, String publisher) {
        // Sent with the session, unlike the consent sends. When no publisher is given, the body
        // carries JSON null for it.
        core.api("policy/publisher/check", body("publisher", publisher), true, callback);
    }

    @Override
    public void logTrackingEvent(String trackingKey, String eventId) {
        send("tracking/event", body("category", trackingKey, "action", eventId));
    }

    @Override
    public void eventTracking(Activity activity, String seq, HashMap<String, String> extra) {
        JsonObject body = body("seq", seq);
        // The map passes through org.json to a string and then back through Gson, so extra becomes
        // a nested object, for example {"seq":"3","extra":{"lv":"10"}}.
        body.add("extra", JsonParser.parseString(new JSONObject(extra).toString()));
        send("tracking/event", body);
    }

    @Override
    public void setUserIdAndProperties(Activity activity, String userId, HashMap<String, String> extra) {
        JsonObject body = body("user_id", userId);
        body.add("properties", JsonParser.parseString(new JSONObject(extra).toString()));
        send("tracking/user", body);
    }

    @Override
    public void sendDownloadLog(String urlList, int completeCode, int type, int errorCode, String url) {
        JsonObject body = body("url_list", urlList, "url", url);
        body.addProperty("complete_code", completeCode);
        body.addProperty("type", type);
        body.addProperty("error_code", errorCode);
        // Bypasses PPCore: the log is posted on its own thread straight to
        // <server_url>/log/download, with no session and no answer to the caller.
        new ServerRequestThread(core.getServerUrl() + "/log/download", body.toString()).start();
    }

    /**
     * The generic API call: urlParam is the query string, setMethodPatch the HTTP method.
     */
    @Override
    public void request(String urlCode, String urlParam, String postsJson, boolean requiresAuth, String setMethodPatch, PPCallback callback) {
        // For example, urlCode "shop/list" with urlParam "page=2" gives the path
        // "shop/list?page=2".
        String path = TextUtils.isEmpty(urlParam) ? urlCode : urlCode + "?" + urlParam;
        core.request(TextUtils.isEmpty(setMethodPatch) ? "POST" : setMethodPatch, path, postsJson, requiresAuth, callback);
    }

    /**
     * The ad service may not be asked on the main thread, so it is asked on a worker; "" when it
     * gives no answer.
     */
    @Override
    public String getAdvertisingID() {
        // The lookup itself runs on a PPWorkThread worker, but the calling thread still waits for
        // its result below.
        FutureTask<String> task = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
        PPWorkThread.getExecutor().execute(task);
        try {
            // Blocks the caller for at most five seconds. A timeout, an interrupt or a failed
            // lookup all land in the catch and return "".
            return task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            PPLog.e("getAdvertisingID fail", e);
            return "";
        }
    }

    @Override
    public boolean isMobileService() {
        // Only ConnectionResult.SUCCESS counts as available, so any other status, such as Play
        // services needing an update, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void registerAlarm(int id, long timeout, String message) {
        // Uses the stored application context because this method takes none. The alarm methods
        // below pass on the caller's context as given.
        PPPushLocal.Factory.getInstance().registerAlarm(context, id, timeout, message);
    }

    @Override
    public void cancelAlarm(Context context, int id) {
        PPPushLocal.Factory.getInstance().cancelAlarm(context, id);
    }

    @Override
    public void cancelAllAlarm(Context context) {
        PPPushLocal.Factory.getInstance().cancelAllAlarm(context);
    }

    @Override
    public void requestScheduleExactAlarm(Activity activity) {
        PPPushLocal.Factory.getInstance().requestScheduleExactAlarm(activity);
    }

    @Override
    public boolean checkScheduleExactAlarms(Context context) {
        return PPPushLocal.Factory.getInstance().checkScheduleExactAlarms(context);
    }

    @Override
    public boolean isLocalPushAllow() {
        return PPPushLocal.Factory.getInstance().isPushAllow();
    }

    @Override
    public void setLocalPushAllow(boolean allow) {
        PPPushLocal.Factory.getInstance().setPushAllow(allow);
    }

    @Override
    public void setPushAllow(boolean allow) {
        // These two act on remote pushes through PPPushRemote. The local flag is the pair just
        // above.
        PPPushRemote.Factory.getInstance().setPushAllow(allow);
    }

    @Override
    public boolean isPushAllow() {
        return PPPushRemote.Factory.getInstance().isPushAllow();
    }

    @Override
    public void subscribeToTopicPush(String topic) {
        // Each call handles one topic. PPPushRemote's HashSet variants are not used from here.
        PPPushRemote.Factory.getInstance().subscribeToTopic(topic);
    }

    @Override
    public void unsubscribeFromTopicPush(String topic) {
        PPPushRemote.Factory.getInstance().unsubscribeFromTopic(topic);
    }

    @Override
    public void getPriceLocalization(Activity activity, String[] products, boolean subs) {
        // From here on, every pricing and purchase call is passed unchanged to the
        // GooglePlayBilling built in the constructor with the application context.
        billing.getPriceLocalization(activity, products, subs);
    }

    @Override
    public void getPriceLocalization(Activity activity, String[] products, long timeoutMillis, boolean subs) {
        billing.getPriceLocalization(activity, products, timeoutMillis, subs);
    }

    @Override
    public void getPriceLocalizationCache(PPCallback callback, String[] products, String option) {
        billing.getPriceLocalizationCache(callback, products, option);
    }

    @Override
    public void purchase(Activity activity, String productId) {
        billing.purchase(activity, productId);
    }

    @Override
    public void purchaseSub(Activity activity, String productId, String virtualItemId, String payload, int planId) {
        billing.purchaseSub(activity, productId, virtualItemId, payload, planId);
    }

    @Override
    public void finishPurchase(String signstatus) {
        billing.finishPurchase(signstatus);
    }

    @Override
    public void finishPurchase(String signstatus, String payload) {
        billing.finishPurchase(signstatus, payload);
    }

    @Override
    public void purchase(Activity activity, String productId, boolean useContactProfile) {
        billing.purchase(activity, productId, useContactProfile);
    }

    @Override
    public void purchase(Activity activity, String productId, boolean useContactProfile, String userPayload, String jsonProductProperty, String jsonUserProperty) {
        billing.purchase(activity, productId, useContactProfile, userPayload, jsonProductProperty, jsonUserProperty);
    }

    @Override
    public void purchase(Activity activity, String productId, String userPayload) {
        billing.purchase(activity, productId, userPayload);
    }

    @Override
    public void finishPurchaseToken(String signstatus, String subsToken) {
        billing.finishPurchaseToken(signstatus, subsToken);
    }

    @Override
    public void retryUnfinishedPurchase(PPCallback callback) {
        billing.retryUnfinishedPurchase(callback);
    }

    @Override
    public void checkSubscription(PPCallback callback, int subsCode) {
        billing.checkSubscription(callback, subsCode);
    }
}
