/*
 * Declares every request the game can make of the SDK: member login, linking and leaving, web
 * pages for terms and support, consents and tracking, local and remote pushes, and store
 * purchases. PPImpl is the implementation, and its initialize must run before any of these calls
 * is made.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;

import com.brareno.core.PPCallback;

import java.util.HashMap;

/**
 * The SDK as the game sees it. Results come back through the PPCallback given or the main
 * PPDelegate.
 */
public interface PP {
    /**
     * PPImpl keeps one delegate field, so a later call replaces the earlier delegate. Passing null
     * stops delegate events such as received pushes and inspection errors.
     */
    void setMainDelegate(PPDelegate delegate);

    /**
     * Expects a flat JSON object. Each value is stored as a string under its own key, and invalid
     * JSON is only logged, with nothing stored.
     */
    void setProperties(String jsonString);

    void logTrackingEvent(String trackingKey, String eventId);

    void getPriceLocalization(Activity activity, String[] products, boolean subs);

    void getPriceLocalization(Activity activity, String[] products, long timeoutMillis, boolean subs);

    void getPriceLocalizationCache(PPCallback callback, String[] products, String option);

    void autoLoginByFirebaseAuth(PPCallback callback);

    void loginByFirebaseAuth(Activity activity, PPCallback callback, String provider);

    void logoutByFirebaseAuth(PPCallback callback);

    void checkOldMember(String oldID, String oldPWD, PPCallback callback);

    void loginByGamePlayIdGuest(Activity activity, PPCallback callback);

    /**
     * Returns the previous guest login answer at once, or an empty string the first time. A fresh
     * guest login then runs and answers the callback later.
     */
    String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback);

    void loginByGlobalGuest(Activity activity, PPCallback callback);

    void conflictwithcheck(String provider, String snsUserId, PPCallback callback);

    boolean openCustomerCenter(Activity activity);

    boolean openCustomerCenter(Activity activity, String nationCode);

    boolean openCustomerCenter(Activity activity, String nationCode, String lang);

    void openPersonalPolicy(Activity activity);

    void openPrivacyPolicy(Activity activity, String nationCode);

    void openTermsAndPolicy(Activity activity);

    void openTermsAndPolicy(Activity activity, String nationCode);

    void openTermsAndPolicy(Activity activity, String nationCode, String lang);

    void getBannerRoutine(Activity activity);

    String getAdvertisingID();

    void eventTracking(Activity activity, String seq, HashMap<String, String> extra);

    void setUserIdAndProperties(Activity activity, String userId, HashMap<String, String> extra);

    /**
     * timeout is the delay in milliseconds from now and is passed unchanged as PPPushLocal's
     * intervalTime. No Context parameter is needed because PPImpl uses its application context.
     */
    void registerAlarm(int id, long timeout, String message);

    void cancelAlarm(Context context, int id);

    void cancelAllAlarm(Context context);

    /**
     * This pair acts on the remote push flag kept by PPPushRemote. The local push flag is the
     * separate pair isLocalPushAllow and setLocalPushAllow.
     */
    void setPushAllow(boolean allow);

    boolean isPushAllow();

    void purchase(Activity activity, String productId);

    void purchaseSub(Activity activity, String productId, String virtualItemId, String payload, int planId);

    void finishPurchase(String signstatus);

    void finishPurchase(String signstatus, String payload);

    void purchase(Activity activity, String productId, boolean useContactProfile);

    void purchase(Activity activity, String productId, boolean useContactProfile, String userPayload, String jsonProductProperty, String jsonUserProperty);

    void purchase(Activity activity, String productId, String userPayload);

    void logoutWithGooglePlay(Activity activity, PPCallback callback);

    boolean isMobileService();

    boolean isLocalPushAllow();

    void setLocalPushAllow(boolean allow);

    /**
     * Every variant stores ad and night on the device and sends them to the server. A variant
     * without a night argument keeps the night value already stored.
     */
    void setAdvertisePolicy(boolean ad, boolean push);

    void setAdvertisePolicy(boolean ad, boolean night, boolean push);

    void setAdvertisePolicy(boolean ad, boolean night, String message);

    /**
     * Stores the two flags on the device only, with no server call.
     */
    void setAdvertisePolicyLocal(boolean ad, boolean night);

    boolean isAdvertiseTerm();

    boolean isAdvertiseNightTerm();

    void retryUnfinishedPurchase(PPCallback callback);

    void swapMemberGuestToSNS(PPCallback callback, String guestToken, String accessToken);

    void swapMemberWithFirebaseAuth(PPCallback callback, String fromUid, String toUid, String idToken);

    void logoutByProviderSns();

    void loginByProviderSns(Activity activity, PPCallback callback, String pid, String provider, String sid, String accessToken);

    void SNSLinkWithFirebaseAuth(Activity activity, PPCallback callback, String accessToken);

    void unLinkWithFirebaseAuth(Activity activity, PPCallback callback, String snsUid);

    boolean isPrivacyPolicy();

    void setPublisherPolicy(boolean isApproved);

    void checkPublisherPolicy(Activity activity, PPCallback callback);

    void checkPublisherPolicy(Activity activity, PPCallback callback, String publisher);

    /**
     * An empty setMethodPatch falls back to POST. An empty urlParam leaves the path without a
     * question mark.
     */
    void request(String urlCode, String urlParam, String postsJson, boolean requiresAuth, String setMethodPatch, PPCallback callback);

    void sendDownloadLog(String urlList, int completeCode, int type, int errorCode, String url);

    void subscribeToTopicPush(String topic);

    void unsubscribeFromTopicPush(String topic);

    void finishPurchaseToken(String signstatus, String subsToken);

    void leaveMember(PPCallback callback, int reason);

    void requestScheduleExactAlarm(Activity activity);

    boolean checkScheduleExactAlarms(Context context);

    void checkSubscription(PPCallback callback, int subsCode);
}
