package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Small screen helpers shared by the SDK's own activities.
 */
public class UIHelper {

    private UIHelper() {
    }

    public static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Builds (does not show) a message dialog with one button, in a light theme.
     *
     * @param activity       the owner
     * @param text           the message
     * @param cancelable     whether back may close the dialog without the button
     * @param listener       called when the button is pressed
     * @param buttonTextRes  string resource of the button label
     */
    public static AlertDialog makeConfirmDiag(Activity activity, String text, boolean cancelable,
            DialogInterface.OnClickListener listener, int buttonTextRes) {
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(buttonTextRes, listener)
                .create();
    }

    /**
     * Opens url in the device's browser. The SDK has no browser screen of its own. The intent
     * carries FLAG_ACTIVITY_NEW_TASK, so an application context may start it.
     */
    public static void openUrlWithInternalBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
