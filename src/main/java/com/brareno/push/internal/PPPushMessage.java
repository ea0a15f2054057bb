/*
 * Turns one push payload into a shown notification. The constructor parses the payload into a
 * PushContainer. generateNotification then clears any notification with the same tag and alarm id
 * and, on O and later, makes sure the channel exists. It then fills a NotificationCompat builder
 * in a fixed order: defaults, click intent, flags, and last the view, which runs through a PPTask
 * whose success callback posts the result. The view step may download images and picks either a
 * plain big-text style or custom layouts. The remaining methods expose parts of the payload, build
 * the click info JSON and update the badge.
 */
package com.brareno.push.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brareno.badge.PPBadge;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.task.PPTask;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.task.PPTaskCallback;
import com.brareno.push.model.PushContainer;
import com.brareno.push.util.PPMsgUtil;
import com.brareno.ui.R;
import com.brareno.push.PPPushClickActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

class PPPushMessage {
    /**
     * Every notification here uses this one channel, and its settings are fixed by setChannel when
     * the channel is first created.
     */
    private static final String CHANNEL_ID = "nwz_notify";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPPushMessage.class);
    private final Context mContext;
    /**
     * Compared with "local" in generateNotification to choose the notification id, and copied into
     * the click info as "from".
     */
    private final String mFrom;
    private final PushContainer pushContainer;

    /**
     * Throws JSONException when data is not a JSON object, so no instance is built for a malformed
     * payload.
     */
    PPPushMessage(Context context, String from, String data) throws JSONException {
        mContext = context;
        mFrom = from;
        pushContainer = new PushContainer(mContext, new JSONObject(data));
    }

    private Bitmap convertColorToBitmap(int color) {
        // A color of 0 returns null, which leaves the background image view without a bitmap.
        if (color == 0) {
            return null;
        }
        Bitmap bg = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        // Color.rgb rebuilds the color with full alpha, so 0x80FF0000 becomes an opaque red pixel.
        // RGB_565 has no alpha channel either way.
        bg.setPixel(0, 0, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        return bg;
    }

    private Bitmap getBitmapByUri(String uri, String name) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(name)) {
            // The drawable is looked up by name in the app package, and getIdentifier returns 0
            // for a name it cannot find. An empty name gives null directly.
            int resId = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        }

        return bitmap;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void setChannel(NotificationManager nm, String channelId) {
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        // An existing channel is kept unchanged, so the settings below take effect only when the
        // channel is first created on the device.
        if (channel != null) {
            return;
        }

        channel = new NotificationChannel(channelId, "Game", NotificationManager.IMPORTANCE_DEFAULT + pushContainer.getPriority());
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(true);
        // setImportance replaces the importance passed to the constructor, so the channel is
        // always created with IMPORTANCE_HIGH whatever the payload priority is.
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);
    }

    private void setContentIntent(NotificationCompat.Builder builder) {
        Intent intent = new Intent(mContext, PPPushClickActivity.class);
        intent.putExtra("push_click_info", getPushInfo().toString());
        // FLAG_ONE_SHOT lets the click intent fire only once. The intent carries the getPushInfo
        // JSON as a string under "push_click_info".
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code follows the push type and alarm id, so local pushes shown side by side
        // keep their own push info. With FLAG_UPDATE_CURRENT, a push with the same type and id
        // replaces the extras of the earlier one.
        int requestCode = (pushContainer.getType() + ":" + pushContainer.getAlarmId()).hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, flag);
        builder.setContentIntent(pendingIntent);
    }

    private void setNotifyConfigure(NotificationCompat.Builder builder) {
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(pushContainer.isOnGoing());
        builder.setAutoCancel(pushContainer.isAutoCancel());
        builder.setOnlyAlertOnce(pushContainer.isOnlyAlertOnce());
        builder.setPriority(pushContainer.getPriority());
    }

    private void setNotifyDefaults(NotificationCompat.Builder builder) {
        builder.setDefaults(pushContainer.getDefaults());
        // (flag | defaults) == defaults holds only when that flag's bit is already set in
        // defaults. For example, DEFAULT_ALL (-1) passes all three tests, while DEFAULT_SOUND
        // alone passes only this one.
        if ((Notification.DEFAULT_SOUND | pushContainer.getDefaults()) == pushContainer.getDefaults()) {
            // A raw resource named gcm_notification_sound in the app replaces the default sound.
            // When there is none (id 0), the default sound from setDefaults stays.
            int soundResId = mContext.getResources().getIdentifier("gcm_notification_sound", "raw", mContext.getPackageName());

            if (soundResId != 0) {
                builder.setSound(Uri.parse(("android.resource://" + mContext.getPackageName() + "/" + soundResId)));
            }
        }

        if ((Notification.DEFAULT_VIBRATE | pushContainer.getDefaults()) == pushContainer.getDefaults()) {
            if (hasPermission(mContext, Manifest.permission.VIBRATE)) {
                if (pushContainer.getVibrates() != null) builder.setVibrate(pushContainer.getVibrates());
            } else {
                // Without the VIBRATE permission, the defaults are set again with the vibrate bit
                // cleared. For example, DEFAULT_ALL becomes every default except vibration.
                builder.setDefaults(pushContainer.getDefaults() & ~Notification.DEFAULT_VIBRATE);
            }
        }

        if ((Notification.DEFAULT_LIGHTS | pushContainer.getDefaults()) == pushContainer.getDefaults()) {
            int[] lights = pushContainer.getLights();
            if (lights != null) {
                // lights must hold at least three values, used as the ARGB color, the on time in
                // ms and the off time in ms.
                builder.setLights(lights[0], lights[1], lights[2]);
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private Notification setNotifyView(NotificationCompat.Builder builder) {
        builder.setTicker(pushContainer.getTitleForHtml());
        builder.setContentTitle(pushContainer.getTitleForHtml());
        builder.setContentText(pushContainer.getContentForHtml());
        // The small icon id is 0 if the app has no drawable of that name.
        builder.setSmallIcon(mContext.getResources().getIdentifier("gcm_notification_icon", "drawable", mContext.getPackageName()));
        Bitmap largeIconBitmap = getBitmapByUri(pushContainer.getGcmNotificationLargeIcon(), "gcm_notification_large_icon");
        // A missing or failed download gives null, which selects the default style below.
        // One image thread serves the background and the top image, downloaded one after the other.
        ExecutorService imageExecutor = PPMsgUtil.newNetworkImgExecutor();
        Bitmap bgImageBitmap = PPMsgUtil.getDownloadBitmap(imageExecutor, pushContainer.getNotifyBgImageUrl());

        //커스텀모드가 아니거나
        //백그라운드 이미지가 없다면 기본 스타일
        if (!pushContainer.isCustomView() || bgImageBitmap == null) {
            // This path is taken when the payload is not a custom view or no background bitmap
            // came back. It shows the full content as big text with the named large icon.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(pushContainer.getContentForHtml());
            builder.setStyle(bigTextStyle);
            builder.setLargeIcon(largeIconBitmap);
            return builder.build();
        }

        if (!TextUtils.isEmpty(pushContainer.getNotifyBgImageUrl())) {
            // Expanded View 설정
            RemoteViews notificationLayout = new RemoteViews(mContext.getPackageName(), R.layout.pp_notification);
            notificationLayout.setTextViewText(R.id.pp_tv_title, pushContainer.getTitleForHtml());
            notificationLayout.setTextViewText(R.id.pp_tv_content, pushContainer.getContentForHtml());
            notificationLayout.setLong(R.id.pp_tv_date, "setTime", System.currentTimeMillis());
            notificationLayout.setTextColor(R.id.pp_tv_title, pushContainer.getTitleColor());
            notificationLayout.setTextColor(R.id.pp_tv_content, pushContainer.getContentColor());
            notificationLayout.setTextColor(R.id.pp_tv_date, pushContainer.getContentColor());
            notificationLayout.setImageViewBitmap(R.id.pp_iv_picture, bgImageBitmap);
            notificationLayout.setViewVisibility(R.id.pp_iv_picture, View.VISIBLE);
            notificationLayout.setInt(R.id.pp_iv_picture, "setBackgroundColor", pushContainer.getNotifyBgColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 이상에서는 안드로이드에서 디자인 지정
                // On S and later, the background image at half size becomes the large icon, so a
                // 600x300 bitmap becomes 300x150. BigPictureStyle with a null big large icon hides
                // that icon when expanded, and the layout's own icon view is hidden.
                Bitmap resizeBitmap = Bitmap.createScaledBitmap(bgImageBitmap, bgImageBitmap.getWidth() / 2, bgImageBitmap.getHeight() / 2, false);
                notificationLayout.setViewVisibility(R.id.pp_iv_icon, View.GONE);
                builder.setLargeIcon(resizeBitmap);
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon((Bitmap) null));
            } else {//Android 11 이하에서는 PNP 자체에서 정의한 디자인 사용
                // Before S, a custom collapsed layout is built as well, with the same title, text,
                // time and colors. Its background is a 1x1 bitmap made from the notify background
                // color, and it can also show the top image.
                RemoteViews normalLayout = new RemoteViews(mContext.getPackageName(), R.layout.pp_gcm_notification_normal);
                normalLayout.setTextViewText(R.id.pp_gcm_normal_title, pushContainer.getTitleForHtml());
                normalLayout.setTextViewText(R.id.pp_gcm_normal_content, pushContainer.getContentForHtml());
                normalLayout.setLong(R.id.pp_gcm_normal_date, "setTime", System.currentTimeMillis());
                normalLayout.setTextColor(R.id.pp_gcm_normal_title, pushContainer.getTitleColor());
                normalLayout.setTextColor(R.id.pp_gcm_normal_content, pushContainer.getContentColor());
                normalLayout.setTextColor(R.id.pp_gcm_normal_date, pushContainer.getContentColor());
                normalLayout.setImageViewBitmap(R.id.pp_iv_background, convertColorToBitmap(pushContainer.getNotifyBgColor()));

                if (!TextUtils.isEmpty(pushContainer.getNotifyTopBgImageUrl())) {
                    // This reuses the same image executor, so the top image download follows the
                    // background one.
                    Bitmap expandLargeBitmap = PPMsgUtil.getDownloadBitmap(imageExecutor, pushContainer.getNotifyTopBgImageUrl());
                    if (expandLargeBitmap != null) {
                        normalLayout.setImageViewBitmap(R.id.pp_gcm_expand_big_picture, expandLargeBitmap);
                    }

                    if (TextUtils.isEmpty(pushContainer.getNotifyBgImageUrl())) {
                        return builder.build();
                    }
                }

                // The large icon goes to both the collapsed and the expanded layout. On S and
                // later the scaled background is used as the large icon instead.
                normalLayout.setImageViewBitmap(R.id.pp_gcm_normal_large_icon, largeIconBitmap);
                notificationLayout.setImageViewBitmap(R.id.pp_iv_icon, largeIconBitmap);
                builder.setContent(normalLayout);
            }

            // Both version branches end here, so the expanded view is the pp_notification layout
            // holding the downloaded background.
            builder.setCustomBigContentView(notificationLayout);
            return builder.build();
        } else {
            return builder.build();
        }
    }

    void generateNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag and id together identify the notification. Cancelling with the alarm id removes
            // an earlier one with the same type before the new one is built.
            String notifyTag = mContext.getPackageName() + ":" + pushContainer.getType();
            notificationManager.cancel(notifyTag, pushContainer.getAlarmId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setChannel(notificationManager, CHANNEL_ID);
            }

            // The simple builder settings are applied first. The view is built last inside the
            // task because it needs the image downloads and sets the style and content on top of
            // them.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
            setNotifyDefaults(builder);
            setContentIntent(builder);
            setNotifyConfigure(builder);
            new PPTask<NotificationCompat.Builder, Notification>(new PPTaskCallback()) {
                @Override
                protected Notification doWork(NotificationCompat.Builder builder) throws PPException {
                    return setNotifyView(builder);
                }

                @Override
                protected void onFail(PPException e) {
                    PPLog.e(e.getMessage());
                }

                @Override
                protected void onSuccess(Notification result) {
                    // Only local pushes use the alarm id. Every other source posts with id 0 under
                    // the same package:type tag, so a newer push of that type replaces the one
                    // shown.
                    int id = 0;
                    if (mFrom.equals("local")) {
                        id = pushContainer.getAlarmId();
                    }

                    notificationManager.notify(notifyTag, id, result);
                }
            }.execute(builder);
        } catch (Exception e) {
            logger.e("MessageReceived : ", e);
        }
    }

    /**
     * This is the JSON handed to the click activity. If a put fails the trace is printed, and the
     * fields added so far are still returned.
     */
    JSONObject getPushInfo() {
        JSONObject pushObj = new JSONObject();
        try {
            pushObj.put("from", mFrom);
            pushObj.put("send_id", pushContainer.getId());
            pushObj.put("type", pushContainer.getType());
            pushObj.put("title", pushContainer.getTitleForHtml());
            pushObj.put("content", pushContainer.getContentForHtml());
            pushObj.put("url", pushContainer.getUrl());
            pushObj.put("extra_info", pushContainer.getExtraInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pushObj;
    }

    String getPushType() {
        return pushContainer.getType();
    }

    String getSendId() {
        return String.valueOf(pushContainer.getId());
    }

    boolean isAvailable() {
        return pushContainer.isAvailable();
    }

    void showBadge() {
        // When isIncr is set, one is added to the current badge count. Otherwise the count is set
        // to the payload's badge value.
        if(pushContainer.isIncr()){
            int orgBadge = PPBadge.Factory.getInstance().getBadgeCount();
            PPBadge.Factory.getInstance().setBadgeCount(mContext,orgBadge+1,0);
        }else {
            PPBadge.Factory.getInstance().setBadgeCount(mContext,pushContainer.getBadge(),0);
        }
    }
}
