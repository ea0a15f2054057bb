/*
 * Handles received and clicked push messages and clears notifications. notifyPush parses a message
 * and either reports its send id at once (app in foreground) or caches it. It then updates the
 * badge, notifies the received listener on the main thread and shows a notification when allowed.
 * clickPush stores the click payload for one-time retrieval through getPushClickInfo and reports
 * the cached send id for remote pushes. It then notifies the click listener and either opens an ad
 * URL or launches the app.
 */
package com.brareno.push.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;

import org.json.JSONObject;

public class PPPushImpl implements PPPush {

	/**
	 * Matches the action that the click screen broadcasts to PPReceiver.
	 */
	public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";

	private static final PPLogger logger = PPLoggerManager.getLogger(PPPushImpl.class);

	/**
	 * Holds the send id of a push received while in the background, until a click report uses it.
	 */
	private static final String KEY_PUSH_CLICK_ID = "pp_push_click_send_id";
	private static final String KEY_PUSH_CLICK_INFO = "pp_push_click_info"; // String
	private static final String KEY_PUSH_REWARD_INFO = "pp_push_reward_info"; // String

	private static final String REMOTE = "remote";
	private static final String REWARD = "reward";

	private PPCallbackAdapter<Void> clickedListener;
	private PPCallbackAdapter<String> receivedListener;

	private boolean checkBadge() {
		return !TextUtils.isEmpty(PPCore.getInstance().getAccessToken());
	}

	/**
	 * Remote pushes always pass. Other sources pass only when local push is allowed, and pushType
	 * is not checked.
	 */
	private boolean checkReceive(String pushType, String from) {
		return REMOTE.equals(from) || PPPushLocal.Factory.getInstance().isPushAllow();
	}

	/**
	 * Cancels the notification of the given push type, or all notifications if it is empty.
	 *
	 * @param context
	 * @param pushType
	 */
	@Override
	public void cancelNotification(Context context, String pushType) {
		logger.i("cancelNotification, pushType : %s", pushType); //$NON-NLS-1$
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (!TextUtils.isEmpty(pushType)) {
			// The tag is the package name, a colon and pushType, with id 0, so only that one
			// notification is cancelled.
			notificationManager.cancel(context.getPackageName() + ":" + pushType, 0);
		}
		else {
			notificationManager.cancelAll();
		}
	}

	/**
	 * @param sendId
	 */
	public static synchronized void sendPushOpenCount(String sendId) {
		// The cached id is removed whether the report succeeds or fails, so a failed report is not
		// retried.
		PPCore.getInstance().sendPushOpenCount(new ApiCallbackAdapter<String>() {

			@Override
			public void onError(Throwable e) {
				PPLog.e("sendPushOpenCount is fail : " + e.getMessage());
				PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
			}

			@Override
			public void onSuccess(String responseBodyString) {
				PPLog.e("sendPushOpenCount is success : " + responseBodyString);
				PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
			}

		}, sendId);
	}

	/**
	 * Handles a push click.
	 *
	 * @param context
	 * @param pushInfo
	 */
	public void clickPush(Context context, String pushInfo) {
		try {
			// save click info for getPushClickInfo();
			JSONObject json = new JSONObject(pushInfo);
			// Invalid JSON throws before anything is stored and is caught below, so the rest of
			// the click handling is skipped.
			PPDataCacheManager.putString(KEY_PUSH_CLICK_INFO, json.toString());

			String sendId = PPDataCacheManager.getString(KEY_PUSH_CLICK_ID, null);

			// send push open count if push is from remote
			if (json.optString("from").equals(REMOTE)) {

				// Reports only when PPImpl and the PPCore config are ready. Otherwise the cached
				// id stays for later.
				if (PPImpl.getInstanceIfValid() != null && PPCore.getInstance().getConfig() != null) {
					if (sendId != null) {
						sendPushOpenCount(sendId);
					}
				}
			}

			if (clickedListener != null) {
				clickedListener.onSuccess(null);
			}

			// An ad with a non-empty url opens the internal browser and skips the app launch. An
			// ad without a url falls through.
			if ("ad".equals(json.optString("type"))) {
				String adUrl = json.optString("url");
				if (!TextUtils.isEmpty(adUrl)) {
					UIHelper.openUrlWithInternalBrowser(context.getApplicationContext(), adUrl);
					return;
				}
			}

			// When the app is already in the foreground, nothing is launched.
			if (PPAppUtil.isAppForeground(context)) {
				logger.i("push clicked but app is in foreground.");
				return;
			}

			// NEW_TASK is needed because the activity is started from the application context.
			// CLEAR_TOP and SINGLE_TOP bring an existing instance forward.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			context.getApplicationContext().startActivity(intent);
			
		} catch (Exception e) {
			logger.e("Click Push Error: ", e);
		}
	}

	/**
	 * Returns 0 when nothing is cached, and removes the entry only when it is non-zero.
	 */
	public long getAndRemovePushClickId() {
		long pushClickId = PPDataCacheManager.getLong(KEY_PUSH_CLICK_ID, 0);
		if (pushClickId != 0) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
		}
		return pushClickId;
	}

	@Override
	public String getPushClickInfo() {
		logger.i("getPushClickInfoAndRemove"); //$NON-NLS-1$

		// One-time read: a non-empty value is removed, so the next call returns null.
		String pushClickInfo = PPDataCacheManager.getString(KEY_PUSH_CLICK_INFO, null);
		if (!TextUtils.isEmpty(pushClickInfo)) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_INFO);
		}
		logger.i("getPushClickInfoAndRemove, pushClickInfo : %s", pushClickInfo); //$NON-NLS-1$
		return pushClickInfo;
	}

	/**
	 * Handles a received push message.
	 *
	 * @param context
	 * @param messageBody
	 * @param from
	 */
	public void notifyPush(final Context context, String messageBody, String from) {
		try {
			PPLog.e("Message Received : " + messageBody);
			if (TextUtils.isEmpty(messageBody)) {
				return;
			}

			PPPushMessage message = new PPPushMessage(context, from, messageBody);
			if (PPAppUtil.isAppForeground(context)) {
				// send push open count right away
				PPLog.e("PPPushService is app Foreground");
				String sendId = message.getSendId();
				// A send id of "0" is neither reported nor cached.
				if (!sendId.equals("0")) {
					if (PPImpl.getInstanceIfValid() != null && PPCore.getInstance().getConfig() != null) {
						sendPushOpenCount(sendId);
					}
				}
			} else {
				PPLog.e("PPPushService cache sendId");
				if (!message.getSendId().equals("0")) {
					// Cached so that clickPush can report it when the user opens the notification.
					PPDataCacheManager.putString(KEY_PUSH_CLICK_ID, message.getSendId());
				}
			}

			// The badge is updated even for messages that turn out not to be available.
			message.showBadge();

			if (!message.isAvailable()) {
				return;
			}

			// The listener field is read when the posted task runs, so the listener set at that
			// moment is the one that gets called.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (receivedListener != null) {
					receivedListener.onSuccess(message.getPushInfo().toString());
				}
			});

			// The received listener has already been notified, so this check only controls whether
			// a notification is shown.
			if (!checkReceive(message.getPushType(), from)) {
				return;
			}

			message.generateNotification();
		} catch (Exception e) {
			logger.e("Message Received Error : ", e);
		}
	}

	/**
	 * Register listener for push click.
	 * @param l
	 */
	public void setOnClickedListener(PPCallbackAdapter<Void> l) {
		clickedListener = l;
	}

	public void setOnReceivedListener(PPCallbackAdapter<String> l) {
		receivedListener = l;
	}
}
