package com.brareno.push;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.PPCore;
import com.brareno.push.internal.PPFCMRegister;
import com.brareno.push.util.PPMsgUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the FCM messages and tokens. A message's payload ("message", or "message-1".."message-9")
 * is shown as a remote push; a new token is registered with the server when a player is logged in.
 */
public class PPPushService extends FirebaseMessagingService {
    private static final String FROM_REMOTE = "remote";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPPushService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Bundle bundle = PPMsgUtil.getMessageBundle(remoteMessage);
            PPMsgUtil.setDefaultFcmParam(bundle);
            JSONObject json = PPMsgUtil.getMessageJson(bundle);
            if (json == null) {
                logger.i("PPPushService, no message in the push");
                return;
            }
            PPPush.Factory.getInstance().notifyPush(this, json.toString(), FROM_REMOTE);
        } catch (JSONException e) {
            logger.e("PPPushService, invalid message : ", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        logger.i("PPPushService, new token");
        if (PPCore.getInstance().isLoggedIn()) {
            PPFCMRegister.startFCMRegister(this);
        }
    }
}
