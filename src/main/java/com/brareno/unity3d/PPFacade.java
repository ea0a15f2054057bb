/*
 * Connects a Unity game to the SDK held in ppSDK. The game calls the instance methods, which pass
 * the shared m_Activity, or sometimes its application context, on to the SDK, and results travel
 * back as text through UnityMessage. Replies to one request are tagged with the caller's
 * requestKey. Events from the SDK's main delegate, PPDelegateImpl, and a few direct replies are
 * tagged "main" instead. Long results are cut into numbered chunks, so each UnitySendMessage to
 * object BrareNo carries at most 850 body characters. Runtime permission requests go through a
 * headless GrantPermissionFragment, which asks, reports the result and then removes itself.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges the BrareNo SDK to Unity. Calls come in from the game, and results go back through
 * UnitySendMessage. m_Activity and m_Fragment are static, so every instance shares them. ppSDK and
 * m_Activity stay null until initialize() has run, so every other method depends on it.
 */
public class PPFacade {
    public static String sFunc = "";
    public static String sMsg = "";

    /**
     * Separates the header fields of each message. The body comes after the fourth separator and
     * is sent without escaping, so it may itself contain this character.
     */
    private static final String MESSAGE_SPLIT = "|";

    /**
     * Most characters of body text per UnitySendMessage call. makeUnityMsgBody splits longer
     * bodies.
     */
    private static final int MESSAGE_LIMIT_LENGTH = 850;

    /**
     * Main-thread handler created once by initialize(). Because it is non-null after that, a
     * second initialize() on the same instance does nothing. It is also handed to the SDK at
     * setup.
     */
    private Handler m_Handler = null;

    /**
     * Receives the SDK's main events and is registered as its main delegate in initialize().
     */
    private PPDelegateImpl delegate = null;

    /**
     * Static, so it is shared by every PPFacade instance and by the static message helpers. A
     * second instance's initialize() replaces it.
     */
    private static Activity m_Activity;

    /**
     * Holds the latest permission fragment. grantPermissions replaces it with a new one for each
     * request.
     */
    private static GrantPermissionFragment m_Fragment;

    /**
     * SDK facade that most methods here forward to. initialize() creates it from the application
     * context and m_Handler.
     */
    private PP ppSDK;

    /**
     * Request code used both to ask for permissions and to recognise the matching answer in
     * onRequestPermissionsResult. Both sides read this one field, so a change to it affects both
     * together.
     */
    public static int REQUEST_PERMISSION_CODE = 100;

    // Message format sent to Unity: id|func|seq|total|body
    private static void UnityMessage(String _id, String _func, String _msg) {
        // Header shared by all chunks, for example "main|onLogin|". The seq, total and body fields
        // are appended per chunk.
        String postfix = _id + MESSAGE_SPLIT + _func + MESSAGE_SPLIT;
        // An empty or null body still produces one message with nothing after the last separator,
        // so the event still reaches Unity. makeUnityMsgBody on its own would return an empty list
        // here, and nothing would be sent.
        if(TextUtils.isEmpty(_msg)) {
            String result = postfix + "1|1|";
            UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", result);
            return;
        }

        // Example: a 2,000-character body gives chunks of 850, 850 and 300 characters, sent as seq
        // 1, 2 and 3 of total 3.
        List<String> message = makeUnityMsgBody(_msg);
        sendUnitySplitsMessage(postfix, message);
    }

	/**
	 * Sends under the id "main", the channel used by delegate events rather than by a per-request
	 * key.
	 */
	public static void UnityMessageToMain(String func, String msg) {
        UnityMessage("main", func, msg);
	}

    /**
     * Debug and error logging both use the tag pplus_unity through the SDK's logger.
     */
    public static void logd(String message) {
        PPLog.d("pplus_unity", message);
    }

    public static void loge(String message) {
        PPLog.e("pplus_unity", message);
    }

	/**
	 * Splits the body into consecutive pieces of at most MESSAGE_LIMIT_LENGTH characters, keeping
	 * their order and dropping nothing.
	 */
	private static List<String> makeUnityMsgBody(String _msg) {
        // Null is treated as empty, so the length checks below cannot fail on it.
        if(TextUtils.isEmpty(_msg)) {
            _msg = "";
        }

        List<String> result = new ArrayList<String>();
        String msgPart = _msg;
        // The test is strictly greater than. A body of exactly 850 characters stays in one piece,
        // and one of 1,700 gives two pieces of 850.
        while(msgPart.length() > MESSAGE_LIMIT_LENGTH) {
            result.add(msgPart.substring(0, MESSAGE_LIMIT_LENGTH));
            msgPart = msgPart.substring(MESSAGE_LIMIT_LENGTH);
        }

        // Adds the last remainder. The check is on the whole input, so an empty body yields an
        // empty list rather than one empty piece. A non-empty input always leaves a remainder of 1
        // to 850 characters at this point.
        if(_msg.length() > 0) {
            result.add(msgPart);
        }
        return result;
    }

    /**
     * Sends each piece as its own UnitySendMessage to method OnEvent2 of object BrareNo. seq
     * counts from 1, and total equals the number of pieces. An empty list sends nothing.
     */
    private static void sendUnitySplitsMessage(String postfix, List<String> msgs) {
        int cnt = msgs.size();
        for (int i = 0; i < cnt; i++) {
            String seq = "" + (i + 1);
            String msg = postfix + seq + MESSAGE_SPLIT + cnt + MESSAGE_SPLIT + msgs.get(i);
            logd("[UnitySplitMessage]" + msg);
            UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", msg);
        }
    }

    /**
     * Headless fragment that runs one runtime permission request. It is given its key and
     * permission list, asks on resume, reports the result to Unity under that key, and then
     * removes itself.
     */
    public static class GrantPermissionFragment extends Fragment {
        private String requestKey;
        private String[] permissions;

        /**
         * Must be called before the fragment is added, since onResume reads these values.
         */
        public void setGrantPermissions(String requestKey, String[] permissions) {
            this.requestKey = requestKey;
            this.permissions = permissions;
        }

        /**
         * Clearing permissions means any later onResume of this instance takes the finish branch
         * instead of asking again.
         */
        private void finishTransaction() {
            permissions = null;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

        @Override
        public void onResume() {
            super.onResume();
            PPLog.d("GrantPermissionFragment", "onResume");

            // request
            if(permissions != null && permissions.length > 0) {
                // Asks for the whole list in one request. The answer arrives in
                // onRequestPermissionsResult with the same code.
                requestPermissions(permissions, REQUEST_PERMISSION_CODE);
            } else {
                // With no list, nothing is asked and the fragment removes itself.
                finishTransaction();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            PPLog.d("GrantPermissionFragment", "onPause");
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PPLog.d("GrantPermissionFragment", "onRequestPermissionsResult : " + requestCode);

            if (requestCode == REQUEST_PERMISSION_CODE) {
                // Only the first result is checked. With several permissions, success is reported
                // whenever the first is granted, whatever the others are. An empty result array
                // counts as failure.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 0 goes with success and 900 with refusal. JSONManager composes each
                    // into the JSON body, which is tagged with the request's key.
                    UnityMessage(requestKey, "onGrantPermissions",JSONManager.composeDelegateMsg(0, null));
                } else {
                    UnityMessage(requestKey, "onGrantPermissionsFail", JSONManager.composeDelegateMsg(900, null));
                }
            } else {
                // Other request codes go to the default handling, but the fragment is still
                // removed below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            // Runs after every answer, so each fragment handles a single request.
            finishTransaction();
        }
    }

	/**
	 * Sets up the bridge once per instance. It picks the activity, prepares a permission fragment,
	 * creates the SDK on the main looper and registers the delegate. Later calls on the same
	 * instance do nothing because m_Handler is already set.
	 */
	public void initialize(Activity _activity) {
        PPLog.e("initialize");
        if (this.m_Handler == null) {
            this.m_Handler = new Handler(Looper.getMainLooper());
            // A null argument falls back to Unity's current activity.
            m_Activity = _activity == null ? UnityPlayer.currentActivity : _activity;

            m_Fragment = new GrantPermissionFragment();
            m_Activity.onAttachFragment(m_Fragment);

            // The SDK gets the application context rather than the activity, plus the main-thread
            // handler.
            ppSDK = PPImpl.initialize(m_Activity.getApplicationContext(), m_Handler);
            delegate = new PPDelegateImpl();
            ppSDK.setMainDelegate(delegate);

        }

	}

    /**
     * Forwards SDK events to Unity on the main channel, using the event method's own name as the
     * func field and the SDK's result text as the body. The exception is
     * onSnsConnectStatusChanged, which sends nothing. Being an inner class, each instance is tied
     * to the PPFacade that created it.
     */
    public class PPDelegateImpl implements PPDelegate {
        @Override
        public void onSnsConnectStatusChanged(SnsService snsService, boolean isConnected) {

        }

		@Override
		public void onExportContacts(String result) {
			PPFacade.UnityMessageToMain("onExportContacts", result);
		}

		@Override
		public void onExportContactsFail(String result) {
			PPFacade.UnityMessageToMain("onExportContactsFail", result);
		}

		@Override
		public void onInvalidAppSignature(String result) {
			PPFacade.UnityMessageToMain("onInvalidAppSignature", result);
		}

		@Override
		public void onCheckDeviceContacts(String result) {
			PPFacade.UnityMessageToMain("onCheckDeviceContacts", result);
		}

		@Override
		public void onCheckDeviceContactsFail(String result) {
			PPFacade.UnityMessageToMain("onCheckDeviceContactsFail", result);
		}

		@Override
		public void onPriceLocalization(String result) {
			PPFacade.UnityMessageToMain("onPriceLocalization", result);
		}

		@Override
		public void onPriceLocalizationFail(String result) {
			PPFacade.UnityMessageToMain("onPriceLocalizationFail", result);
		}

        @Override
        public void onLogin(String result) {
            PPFacade.UnityMessageToMain("onLogin", result);
        }

        @Override
        public void onLoginFail(String result) {
            PPFacade.UnityMessageToMain("onLoginFail", result);
        }

        @Override
        public void onLogout(String result) {
            PPFacade.UnityMessageToMain("onLogout", result);
        }

        @Override
        public void onLogoutFail(String result) {
            PPFacade.UnityMessageToMain("onLogoutFail", result);
        }

        @Override
        public void onMemberApproved(String result) {
            PPFacade.UnityMessageToMain("onMemberApproved", result);
        }

        @Override
        public void onMemberApprovedFail(String result) {
            PPFacade.UnityMessageToMain("onMemberApprovedFail", result);
        }

        @Override
        public void onProfile(String result) {
            PPFacade.UnityMessageToMain("onProfile", result);
        }

        @Override
        public void onProfileFail(String result) {
            PPFacade.UnityMessageToMain("onProfileFail", result);
        }

        @Override
        public void onRetryPurchase(String result) {
            PPFacade.UnityMessageToMain("onRetryPurchase", result);
        }

        @Override
        public void onUnfinishedPurchaseItemCount(long count) {
            // The count is sent as decimal text, so a count of 3 becomes the body "3".
            PPFacade.UnityMessageToMain("onUnfinishedPurchaseItemCount", "" + count);
        }

        @Override
        public void onPurchase(String result) {
            PPFacade.UnityMessageToMain("onPurchase", result);
        }

        @Override
        public void onPurchaseFail(String result) {
            PPFacade.UnityMessageToMain("onPurchaseFail", result);
        }

        @Override
        public void onSendInvitation(String result) {
            PPFacade.UnityMessageToMain("onSendInvitation", result);
        }

        @Override
        public void onSendInvitationFail(String result) {
            PPFacade.UnityMessageToMain("onSendInvitationFail", result);
        }

        @Override
        public void onShareInvitation(String result) {
            PPFacade.UnityMessageToMain("onShareInvitation", result);
        }

        @Override
        public void onShareInvitationFail(String result) {
            PPFacade.UnityMessageToMain("onShareInvitationFail", result);
        }

        @Override
        public void onRequest(String result) {
            PPFacade.UnityMessageToMain("onRequest", result);
        }

        @Override
        public void onRequestFail(String result) {
            PPFacade.UnityMessageToMain("onRequestFail", result);
        }

        @Override
        public void onForceClose(String result) {
            PPFacade.UnityMessageToMain("onForceClose",result);
        }

        @Override
        public void onInspection(String result) {
            PPFacade.UnityMessageToMain("onInspection", result);
        }

        @Override
        public void onProfileChange(String result) {
            PPFacade.UnityMessageToMain("onProfileChange", result);
        }

        @Override
        public void onProfileAll(String result) {
            PPFacade.UnityMessageToMain("onProfileAll", result);
        }

        @Override
        public void onProfileAllFail(String result) {
            PPFacade.UnityMessageToMain("onProfileAllFail", result);
        }

        @Override
        public void onRetryUnfinishedPurchaseStart() {
            // Sends an empty body, which UnityMessage turns into one message,
            // "main|onRetryUnfinishedPurchaseStart|1|1|". The end event works the same way.
            PPFacade.UnityMessageToMain("onRetryUnfinishedPurchaseStart", "");
        }

        @Override
        public void onRetryUnfinishedPurchaseEnd() {
            PPFacade.UnityMessageToMain("onRetryUnfinishedPurchaseEnd", "");
        }

        @Override
        public void onReceiveNotification(String result) {
            PPFacade.UnityMessageToMain("onReceiveNotification", result);
            // Unlike the other events, the body is also written to the Android debug log.
            Log.d("onReceiveNotification", result);
        }

		@Override
		public void onViewClose(String result) {
			PPFacade.UnityMessageToMain("onViewClose", result);
		}
    }

	void setProperties(String jsonString) {
		PPLog.e("setProperties");
		// The JSON string is passed to the SDK as is.
		ppSDK.setProperties(jsonString);
	}

    public void logTrackingEvent(String trackingKey, String eventId) {
        logd("logTrackingEvent category:" + trackingKey + ",action:" + eventId);
        ppSDK.logTrackingEvent(trackingKey, eventId);
    }

    void getPriceLocalization(String[] products) {
        // The last SDK argument selects subscription products: false here, true in the Subs
        // variants.
        ppSDK.getPriceLocalization(m_Activity, products, false);
    }

    void getPriceLocalizationSubs(String[] products) {
        ppSDK.getPriceLocalization(m_Activity, products, true);
    }

    void getPriceLocalization(String[] products, long timeoutMillis) {
        // Same as above, with a timeout in milliseconds handed to the SDK.
        ppSDK.getPriceLocalization(m_Activity, products, timeoutMillis, false);
    }

    void getPriceLocalizationSubs(String[] products, long timeoutMillis) {
        ppSDK.getPriceLocalization(m_Activity, products, timeoutMillis, true);
    }

    void getPriceLocalizationCache(String[] products, String option, final String requestKey) {
        // The reply goes to Unity under requestKey as onPriceLocalizationCache or its Fail form,
        // not through the main delegate.
        ppSDK.getPriceLocalizationCache(
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onPriceLocalizationCache", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onPriceLocalizationCacheFail", s);
                    }
                },
                products, option
        );
    }

    void autoLoginWithFirebaseAuth(final String requestKey) {
        // This login method and the others below share the func names onLogin and onLoginFail.
        // Unity tells their replies apart only by requestKey.
        ppSDK.autoLoginByFirebaseAuth(
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogin", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLoginFail", s);
                    }
                }
        );
    }

    void loginByFirebaseAuth(final String requestKey, String param) {
        ppSDK.loginByFirebaseAuth(m_Activity,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogin", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLoginFail", s);
                    }
                },
                param
        );
    }

    void logoutByFirebaseAuth(final String requestKey) {
        ppSDK.logoutByFirebaseAuth(
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogout", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLogoutFail", s);
                    }
                }
        );
    }

    void checkOldMember(final String requestKey, String oldID, String oldPWD) {
        // Replies use onCheckmemberid and onCheckmemberidFail, with that spelling.
        ppSDK.checkOldMember(oldID, oldPWD,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onCheckmemberid", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onCheckmemberidFail", s);
                    }
                }
        );
    }

    void loginByGamePlayIdGuest(final String requestKey) {
        ppSDK.loginByGamePlayIdGuest(m_Activity,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogin", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLoginFail", s);
                    }
                }
        );
    }

    String loginByGamePlayIdGuestCache(final String requestKey) {
        // Returns the SDK's string directly, in addition to reporting through the callback under
        // requestKey.
        return ppSDK.loginByGamePlayIdGuestCache(m_Activity,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogin", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLoginFail", s);
                    }
                }
        );
    }

    void loginByGlobalGuest(final String requestKey) {
        ppSDK.loginByGlobalGuest(m_Activity,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onLogin", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onLoginFail", s);
                    }
                }
        );
    }

    void ConflictCheck(final String requestKey, String provider, String snsUserId) {
        // The SDK method is conflictwithcheck. Replies are onConflict and onConflictFail under
        // requestKey.
        ppSDK.conflictwithcheck(provider, snsUserId,
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onConflict", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onConflictFail", s);
                    }
                }
        );
    }

    /**
     * Returns the SDK's answer unchanged. The three overloads differ only in also passing a nation
     * code and a forced language.
     */
    boolean openCustomerCenter() {
        logd("openCustomerCenter-nonexist_nationcd");
        return ppSDK.openCustomerCenter(m_Activity);
    }

    boolean openCustomerCenter(String nationCode) {
        logd("openCustomerCenter-exist_nationcd");
        return ppSDK.openCustomerCenter(m_Activity, nationCode);
    }

	boolean openCustomerCenter(String nationCode, String lang) {
        logd("openCustomerCenter-exist_force_lang");
        return ppSDK.openCustomerCenter(m_Activity, nationCode, lang);
    }

    /**
     * openPersonalPolicy and openPrivacyPolicy log the same label as openTermsAndPolicy, so the
     * log line does not tell these calls apart.
     */
    void openPersonalPolicy() {
        logd("openTermsAndPolicy");
        ppSDK.openPersonalPolicy(m_Activity);
    }

    void openPrivacyPolicy(String nationCode) {
        logd("openTermsAndPolicy");
        ppSDK.openPrivacyPolicy(m_Activity, nationCode);
    }

    void openTermsAndPolicy() {
        logd("openTermsAndPolicy");
        ppSDK.openTermsAndPolicy(m_Activity);
    }

	void openTermsAndPolicy(String nationCode) {
        logd("openTermsAndPolicy");
        ppSDK.openTermsAndPolicy(m_Activity, nationCode);
    }

	void openTermsAndPolicy(String nationCode, String lang) {
        logd("openTermsAndPolicy");
        ppSDK.openTermsAndPolicy(m_Activity, nationCode, lang);
    }

    void checkInspection() {
        ppSDK.getBannerRoutine(m_Activity);
    }

    void sendelk(String key, String message) {
        // Goes straight to PPCore rather than ppSDK, sending the key and message through the
        // core's custom send.
        PPCore.getInstance().executeElk_CustomSend(key, message);
    }

    String getAdvertisingID() {
        return ppSDK.getAdvertisingID();
    }

    void eventTracking(String seq, HashMap<String,String> extra) {
        // The map is passed to the SDK as given, together with the activity.
        ppSDK.eventTracking(m_Activity, seq, extra);
    }

    void setUserIdAndProperties(String userId, HashMap<String,String> extra) {
        ppSDK.setUserIdAndProperties(m_Activity, userId, extra);
    }

    void registerAlarm(int id, long timeout, String message) {
        logd("registerAlarm");
        ppSDK.registerAlarm(id, timeout, message);
    }

    void cancelAlarm(int id) {
        logd("cancelAlarm");
        // Alarms are cancelled through the application context, while registerAlarm passes the SDK
        // no context at all.
        ppSDK.cancelAlarm(m_Activity.getApplicationContext(), id);
    }

    void cancelAllAlarm() {
        ppSDK.cancelAllAlarm(m_Activity.getApplicationContext());
    }

    void setPushAllow(boolean allow) {
        logd("setPushAllow : " + allow);
        ppSDK.setPushAllow(allow);
    }

    boolean isPushAllow() {
        logd("isPushAllow");
        return ppSDK.isPushAllow();
    }

    boolean hasPermission(String permission) {
        logd("hasPermission : " + permission);
        // Below Android 6.0, permissions are granted at install, so true is returned without
        // checking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return m_Activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts a runtime permission request for a colon-separated list, such as
     * "android.permission.CAMERA:android.permission.RECORD_AUDIO". The answer reaches Unity later
     * through the fragment, under requestKey.
     */
    void grantPermissions(String requestKey, String permission) {
        logd("grantPermissions : " + permission);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 there is nothing to ask, so success is sent at once, on the main
            // channel rather than under requestKey.
            UnityMessageToMain("onGrantPermissions", JSONManager.composeDelegateMsg(0, null));
            return;
        }
        // String.split drops trailing empty strings. Input made only of colons, such as ":", gives
        // an empty array and fails with code 500 on the main channel. An empty string gives one
        // empty entry and goes on to a request.
        String[] permissions = permission.split(":");
        if(permissions.length <= 0) {
            UnityMessageToMain("onGrantPermissionsFail", JSONManager.composeDelegateMsg(500, null));
            return;
        }
        // The list must be on the fragment before it is added, because its onResume reads the list
        // to start the request. Each request gets a fragment of its own, so one still open keeps
        // its answer.
        m_Fragment = new GrantPermissionFragment();
        m_Fragment.setGrantPermissions(requestKey, permissions);

        FragmentTransaction ft = m_Activity.getFragmentManager().beginTransaction();
        // Container id 0 adds the fragment without placing it in any view.
        ft.add(0, m_Fragment);
        ft.commit();
    }

    /**
     * Returns false without contacting the SDK when PPCore reports no login. True means only that
     * the purchase was handed to the SDK. purchaseSub and the other purchase overloads follow the
     * same rule.
     */
    boolean purchase(String productId) {
        logd("purchase");

        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }

        ppSDK.purchase(m_Activity, productId);
        return true;
    }

    boolean purchaseSub(String productId, String virtualItemId, String payload, int planId) {
        logd("purchaseSub");

        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }

        ppSDK.purchaseSub(m_Activity, productId, virtualItemId, payload, planId);
        return true;
    }

    /**
     * Passes the status string to the SDK. The overload below adds a payload, and
     * finishPurchaseWithToken adds a subscription token.
     */
    void finishPurchase(String signstatus) {
        logd("finishPurchase");
        ppSDK.finishPurchase(signstatus);
    }

    void finishPurchase(String signstatus, String payload) {
        logd("finishPurchaseV2");
        ppSDK.finishPurchase(signstatus, payload);
    }

    boolean purchase(String productId, boolean useContactProfile) {
        logd("purchase with first pay");

        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }

        ppSDK.purchase(m_Activity, productId, useContactProfile);
        return true;
    }

    boolean purchase(String productId, boolean useContactProfile, String userPayload, String jsonProductProperty, String jsonUserProperty) {
        logd("purchase with first pay and userPayload");

        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }

        ppSDK.purchase(m_Activity, productId, useContactProfile, userPayload, jsonProductProperty, jsonUserProperty);
        return true;
    }

    boolean purchase(String productId, String userPayload) {
        logd("purchase with first pay and userPayload");

        if (!PPCore.getInstance().isLoggedIn()) {
            return false;
        }

        ppSDK.purchase(m_Activity, productId, userPayload);
        return true;
    }

    void logoutWithGooglePlay(final String requestKey) {
        logd("logoutWithGooglePlay");

        // Replies are onLogout and onLogoutFail under requestKey, the same names
        // logoutByFirebaseAuth uses.
        ppSDK.logoutWithGooglePlay(m_Activity,
            new PPCallback() {
                @Override
                public void onSuccess(String jsonString) {
                    UnityMessage(requestKey, "onLogout", jsonString);
                }

                @Override
                public void onError(String jsonString) {
                    UnityMessage(requestKey, "onLogoutFail", jsonString);
                }
            });
    }

    boolean isMobileService() {
        logd("isMobileService");
        return ppSDK.isMobileService();
    }

    boolean isLocalPushAllow() {
        logd("isLocalPushAllow");
        return ppSDK.isLocalPushAllow();
    }

    void setLocalPushAllow(boolean allow) {
        logd("setLocalPushAllow : " + allow);
        ppSDK.setLocalPushAllow(allow);
    }

    /**
     * The overloads take the ad, night and push flags in different combinations, or a message in
     * place of push. Each forwards its arguments unchanged.
     */
    void setAdvertisePolicy(boolean ad, boolean push) {
        ppSDK.setAdvertisePolicy(ad, push);
    }

    void setAdvertisePolicy(boolean ad, boolean night, boolean push) {
        ppSDK.setAdvertisePolicy(ad, night, push);
    }

    void setAdvertisePolicy(boolean ad, boolean night, String message) {
        ppSDK.setAdvertisePolicy(ad, night, message);
    }

    void setAdvertisePolicyLocal(boolean ad, boolean night) {
        ppSDK.setAdvertisePolicyLocal(ad, night);
    }

    boolean isAdvertiseTerm() {
        return ppSDK.isAdvertiseTerm();
    }

    boolean isAdvertiseNightTerm() {
        return ppSDK.isAdvertiseNightTerm();
    }

    void retryUnfinishedPurchase(final String requestKey) {
        logd("retryUnfinishedPurchase");

        // Replies are onRetryUnfinishedPurchase or its Fail form, under requestKey.
        ppSDK.retryUnfinishedPurchase(
            new PPCallback() {
                @Override
                public void onSuccess(String jsonString) {
                    UnityMessage(requestKey, "onRetryUnfinishedPurchase", jsonString);
                }

                @Override
                public void onError(String jsonString) {
                    UnityMessage(requestKey, "onRetryUnfinishedPurchaseFail", jsonString);
                }
            });
    }

    void swapMemberGuestToSNS(final String requestKey, String guestToken, String accessToken) {
        // A successful swap is reported as onLogin, the same name a login uses.
        ppSDK.swapMemberGuestToSNS(
                new PPCallback() {
                    @Override
                    public void onSuccess(String result) {
                        UnityMessage(requestKey, "onLogin", result);
                    }

                    @Override
                    public void onError(String result) {
                        UnityMessage(requestKey, "onLoginFail", result);
                    }
                },
                guestToken, accessToken
        );
    }

    void firebaseMemberForSwap(final String requestKey, String fromUid, String toUid, String idToken) {
        // Unlike the guest swap above, replies here are onSwap and onSwapFail.
        ppSDK.swapMemberWithFirebaseAuth(
                new PPCallback() {
                    @Override
                    public void onSuccess(String result) {
                        UnityMessage(requestKey, "onSwap", result);
                    }

                    @Override
                    public void onError(String result) {
                        UnityMessage(requestKey, "onSwapFail", result);
                    }
                },
                fromUid, toUid, idToken
        );
    }

    void LogoutByProviderSNS() {
        ppSDK.logoutByProviderSns();
    }

    void LoginByProviderSNS(final String requestKey, String pid, String sid, String provider, String accessToken) {
        // The SDK receives pid, provider, sid, accessToken, which is a different order from this
        // method's parameters. Callers must follow the parameter order of this method.
        ppSDK.loginByProviderSns(m_Activity,
                new PPCallback() {
                    @Override
                    public void onSuccess(String result) {
                        UnityMessage(requestKey, "onLogin", result);
                    }

                    @Override
                    public void onError(String result) {
                        UnityMessage(requestKey, "onLoginFail", result);
                    }
                }, pid, provider, sid, accessToken
        );
    }

    void linkSNSWithFirebaseAuth(final String requestKey, String accessToken) {
		// Replies are onLink or onLinkFail under requestKey.
		ppSDK.SNSLinkWithFirebaseAuth(m_Activity,
			new PPCallback() {
				@Override
				public void onSuccess(String result) {
					UnityMessage(requestKey, "onLink", result);
				}

				@Override
				public void onError(String result) {
					UnityMessage(requestKey, "onLinkFail", result);
				}
		}, accessToken);
	}

	void unlinkSNSFromAuth(final String requestKey, String snsUid) {
		ppSDK.unLinkWithFirebaseAuth(m_Activity, 
			new PPCallback() {
				@Override
				public void onSuccess(String result) {
					UnityMessage(requestKey, "onUnlink", result);
				}

				@Override
				public void onError(String result) {
					UnityMessage(requestKey, "onUnlinkFail", result);
				}
			}, snsUid
		);
	}

    boolean isPrivacyPolicy() {
        logd("isPrivacyPolicy");
        return ppSDK.isPrivacyPolicy();
    }

    void setPublisherPolicy(boolean isApproved) {
        logd("setPublisherPolicy");
        ppSDK.setPublisherPolicy(isApproved);
    }

    void checkPublisherPolicy(final String requestKey) {
        logd("checkPublisherPolicy");
        // Both overloads reply with onCheckPublisherPolicy or its Fail form. The second also
        // passes a publisher name.
        ppSDK.checkPublisherPolicy(m_Activity,
            new PPCallback() {
                @Override
                public void onSuccess(String jsonString) {
                    UnityMessage(requestKey, "onCheckPublisherPolicy", jsonString);
                }

                @Override
                public void onError(String jsonString) {
                    UnityMessage(requestKey, "onCheckPublisherPolicyFail", jsonString);
                }
            });
    }

    void checkPublisherPolicy(final String requestKey, String publisher) {
        logd("checkPublisherPolicy");
        ppSDK.checkPublisherPolicy(m_Activity,
            new PPCallback() {
                @Override
                public void onSuccess(String jsonString) {
                    UnityMessage(requestKey, "onCheckPublisherPolicy", jsonString);
                }

                @Override
                public void onError(String jsonString) {
                    UnityMessage(requestKey, "onCheckPublisherPolicyFail", jsonString);
                }
            }, publisher);
    }

    /**
     * requestKey comes last here, unlike in most methods. Replies are onRequest or onRequestFail
     * under it, the same names the delegate uses on main.
     */
    void request(String urlCode, String urlParam, String postsJson, boolean requiresAuth, String setMethodPatch, final String requestKey) {
        logd("request");

        ppSDK.request(urlCode, urlParam, postsJson, requiresAuth, setMethodPatch,
            new PPCallback() {
                @Override
                public void onSuccess(String result) {
                    UnityMessage(requestKey, "onRequest", result);
                }

                @Override
                public void onError(String result) {
                    UnityMessage(requestKey, "onRequestFail", result);
                }
            });
    }

    void sendDownloadLog(String urlList, int completeCode, int type, int errorCode, String url) {
        ppSDK.sendDownloadLog(urlList, completeCode, type, errorCode, url);
    }

    void subscribeToTopicPush(String topic) {
        ppSDK.subscribeToTopicPush(topic);
    }

    void unsubscribeFromTopicPush(String topic) {
        ppSDK.unsubscribeFromTopicPush(topic);
    }

    void finishPurchaseWithToken(String signstatus, String subsToken) {
        logd("finishPurchaseWithToken");
        ppSDK.finishPurchaseToken(signstatus,subsToken);
    }

    void leaveMember(final String requestKey, int reason) {
        // Replies go to the main channel as onLeave or onLeaveFail, not under requestKey.
        ppSDK.leaveMember(
                new PPCallback() {
                    @Override
                    public void onSuccess(String jsonString) {
                        UnityMessageToMain("onLeave", jsonString);
                    }

                    @Override
                    public void onError(String jsonString) {
                        UnityMessageToMain("onLeaveFail", jsonString);
                    }
                }
        , reason);
    }

    void requestScheduleExactAlarm() {
        logd("requestScheduleExactAlarm");
        ppSDK.requestScheduleExactAlarm(m_Activity);
    }

    boolean checkScheduleExactAlarms() {
        logd("checkScheduleExactAlarms");
        // Checks through the application context and returns the SDK's answer.
        return ppSDK.checkScheduleExactAlarms(m_Activity.getApplicationContext());
    }

    void checkSubscriptionStatus(final String requestKey, int subsCode) {
        logd("checkSubscriptionStauts");
        // Replies are onCheckSubscriptionStatus or its Fail form under requestKey. subsCode is
        // passed through unchanged.
        ppSDK.checkSubscription(
                new PPCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UnityMessage(requestKey, "onCheckSubscriptionStatus", s);
                    }

                    @Override
                    public void onError(String s) {
                        UnityMessage(requestKey, "onCheckSubscriptionStatusFail", s);
                    }
                }, subsCode);
    }
}
