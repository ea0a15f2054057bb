package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.brareno.core.internal.util.PPLog;

/**
 * Small screen helpers shared by the SDK's own activities.
 */
public class UIHelper {

    private UIHelper() {
    }

    /**
     * @return {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_LANDSCAPE}.
     *         When the configuration does not say, the longer side of the display decides.
     */
    public static int getScreenOrientation(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                || config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return config.orientation;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels
                ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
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
        if (context == null || TextUtils.isEmpty(url)) {
            PPLog.e("openUrlWithInternalBrowser: no url");
            return;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            // "www.example.com" is taken as a web address.
            uri = Uri.parse("http://" + url.trim());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PPLog.e("openUrlWithInternalBrowser: no app opens " + uri, e);
        }
    }
}
