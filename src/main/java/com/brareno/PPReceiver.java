package com.brareno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;

/**
 * Receives the push broadcasts: a notification click (from PPPushClickActivity), a local push
 * alarm (from PPPushLocalImpl) and the boot, after which the stored local pushes are scheduled
 * again because alarms do not survive a reboot.
 */
public class PPReceiver extends BroadcastReceiver {
    private static final String EXTRA_PUSH_CLICK_INFO = "push_click_info";
    private static final String EXTRA_MESSAGE = "message";
    private static final String FROM_LOCAL = "local";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        logger.i("onReceive, action : %s", action);

        if (PPPushImpl.ACTION_PUSH_CLICK.equals(action)) {
            PPPush.Factory.getInstance().clickPush(context, intent.getStringExtra(EXTRA_PUSH_CLICK_INFO));
        } else if (PPPushLocalImpl.ACTION_PUSH_LOCAL.equals(action)) {
            PPPush.Factory.getInstance().notifyPush(context, intent.getStringExtra(EXTRA_MESSAGE), FROM_LOCAL);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // reRegisterPush is not part of PPPushLocal; the factory always gives a PPPushLocalImpl.
            ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).reRegisterPush(context);
        }
    }
}
