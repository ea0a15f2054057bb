/*
 * Gets the Firebase Cloud Messaging token, caches it and registers it with the server through
 * PPCore. After a successful registration it syncs topic subscriptions with the list the server
 * returns. startFCMRegister is the entry point and goes ahead only when a gcm_defaultSenderId
 * string resource exists. The cached token and the cached topic JSON array are shared through
 * PPDataCacheManager. A changed token clears the topic array, so every topic from the server is
 * subscribed again.
 */
package com.brareno.push.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.PPAppUtil;

import java.util.Arrays;
import java.util.HashSet;

/**
 * For automatically update of FCM token to pplus here
 *
 */
public class PPFCMRegister {

	public static final String KEY_FCM_TOKEN = "pp_fcm_token";
	/**
	 * Holds a JSON array of topic strings that Gson parses in the two sync methods.
	 */
	public static final String KEY_SUB_TOPIC_LIST = "pp_sub_topic";
	
	private PPFCMRegister() {
		;
	}
	
	/**
	 * Returns false only when Play Services is unavailable and the error cannot be resolved by the
	 * user. Success and user-resolvable errors both return true.
	 */
	private static boolean checkPlayServices(Context context) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(resultCode)) {
				PPLog.d("checkPlayService, resultCode : " + resultCode);
			}
			else {
				PPLog.d("checkPlayService, This device is not supported.");
				return false;
			}
			return true;
		}
		return true;
	}

	private static void registerDeviceTokenToPushServer(final Context context, final ApiCallback<RegisterTokenResult> callback) {
		try {
			// This check and the two resource checks below only log, and the token request still
			// goes ahead.
			if(!checkPlayServices(context)) {
				PPLog.e("Firebase error, Google Play service is not available.");
			}

			String appId = PPAppUtil.getString(context, "google_app_id");
			if (TextUtils.isEmpty(appId)) {
				PPLog.e("if you want use Firebase, set 'google_app_id' in the string.xml");
			}

			String senderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
			if (TextUtils.isEmpty(senderId)) {
				PPLog.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
			}

			// Initializes the default Firebase app only when none exists yet, so FirebaseMessaging
			// has an app to use.
			if (FirebaseApp.getApps(context).isEmpty()) {
				FirebaseApp.initializeApp(context);
			}
			// The listener runs later, on completion, so the surrounding catch covers only
			// failures that happen before this call returns.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if(!task.isSuccessful()) {
					PPLog.w("Fetching FCM registration token failed", task.getException());
					return;
				}
				// Defaults to "", so on the first run any non-empty token counts as changed.
				String cachedToken = PPDataCacheManager.getString(KEY_FCM_TOKEN, "");
				String token = task.getResult();
				if(!token.isEmpty()) {
					PPLog.e("FCM Token is " + token);
					// On a new token, the stored topic list is dropped so the next sync treats
					// every server topic as new.
					if(!cachedToken.equals(token)) {
						PPDataCacheManager.putString(KEY_FCM_TOKEN, token);
						PPDataCacheManager.remove(KEY_SUB_TOPIC_LIST);
					}
					// Registration runs on every successful fetch, even when the token is
					// unchanged.
					PPCore.getInstance().registerFCM(token, callback);
				}
			});
		} catch (Exception e) {
			PPLog.e("Failed to complete fcm token" + e.getMessage());
		}
	}

	public static void startFCMRegister(Context context) {
		String senderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
		if(TextUtils.isEmpty(senderId)) {
			Log.v("pplus", "FCM: senderID is null");
		}
		else {
			registerDeviceTokenToPushServer(context, new ApiCallbackAdapter<RegisterTokenResult>() {

				@Override
				public void onError(Throwable e) {
					PPLog.e("register token is failed");
				}

				@Override
				public void onSuccess(RegisterTokenResult result) {
					PPLog.e("registerDeviceTokenToPushServer is success");
					// Sync runs only after the server confirms the token, using the topic list the
					// server sent back.
					subscribeTopicSyncProcessing(result);
				}
			});
		}
	}

	/**
	 * Subscribes to server topics that are not cached, then hands off for unsubscribing. For
	 * example, with server [a,b,c] and cached ["a","d"], it subscribes {b,c} and then unsubscribes
	 * {d}.
	 */
	private static void subscribeTopicSyncProcessing(RegisterTokenResult result) {
		PPLog.d("subscribeTopicSyncProcessing");
		String[] strTemp = result.getSubscription();
		HashSet<String> subSet = new HashSet<>(Arrays.asList(strTemp));
		//台帳 항목과 차집합
		String sub = PPDataCacheManager.getString(PPFCMRegister.KEY_SUB_TOPIC_LIST , "");
		// With no cached list, storedSet holds only the empty string, so every non-empty server
		// topic goes into subTopic.
		String[] subTemp = new String[]{""};
		if (!sub.isEmpty()) {
			subTemp = PPGsonManager.getInstance().fromJson(sub, String[].class);
		}
		HashSet<String> storedSet = new HashSet<>(Arrays.asList(subTemp));

		HashSet<String> subTopic = new HashSet<>(subSet);
		subTopic.removeAll(storedSet);

		//subTopic만 구독
		PPPushRemote.Factory.getInstance().subscribeToTopicWithHashSet(subTopic);
		// Passes the raw cached JSON, which the next method parses again and uses to return early
		// when it is empty.
		unsubscribeSyncProcessing(sub, subSet);
	}

	private static void unsubscribeSyncProcessing(String subStoredList,HashSet<String> subSet) {
		// An empty cache means there is nothing to unsubscribe from.
		if (subStoredList.isEmpty()) {
			return;
		}
		String[] subTemp = PPGsonManager.getInstance().fromJson(subStoredList, String[].class);
		HashSet<String> storedSet = new HashSet<>(Arrays.asList(subTemp));

		HashSet<String> unsubTopic = new HashSet<>(storedSet);
		unsubTopic.removeAll(subSet);

		PPLog.d("unsubscribeSyncProcessing : " + unsubTopic);
		PPPushRemote.Factory.getInstance().unsubscribeFromTopicWithHashSet(unsubTopic);
	}
}
