package com.brareno.push.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;
import com.brareno.push.download.HttpClient;
import com.brareno.push.download.ImageDownload;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메시지에 사용하는 유틸 클래스 입니다.
 */
@SuppressLint("RestrictedApi")
public class PPMsgUtil {
    private static final String TAG = "FirebaseMessaging";

    private static final int IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5;

    /**
     * Seeded from uptime and incremented atomically, so each PendingIntent in this process gets a
     * distinct request code and does not replace an earlier one. Overflow wraps to negative
     * values, which remain distinct.
     */
    private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private PPMsgUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static int generatePendingIntentRequestCode() {
        return requestCodeProvider.incrementAndGet();
    }

    /**
     * 주어진 URL 의 비트맵 이미지를 가져옵니다.
     *
     * @param executor executor
     * @param url      image URL
     * @return Bitmap
     */
    public static Bitmap getDownloadBitmap(ExecutorService executor, String url) {
        // Blocks the caller for up to IMAGE_DOWNLOAD_TIMEOUT_SECONDS. Tasks.await must not run on
        // the main thread. Returns null when the URL is rejected, no task exists, or the download
        // fails or times out.
        Bitmap bitmap = null;
        ImageDownload imageDownload = ImageDownload.create(url);
        if (imageDownload == null) {
            return null;
        }

        imageDownload.start(executor);
        try {
            Task<Bitmap> bitmapTask = imageDownload.getTask();
            if (bitmapTask != null) {
                bitmap = Tasks.await(bitmapTask, IMAGE_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (ExecutionException exception) {
            Log.w(TAG, "Failed to download image: " + exception.getCause());
        } catch (InterruptedException exception) {
            Log.w(TAG, "Interrupted while downloading image, showing notification without it");
            imageDownload.close();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        } catch (TimeoutException exception) {
            Log.w(TAG, "Failed to download image in time, showing notification without it");
            imageDownload.close();
        }

        return bitmap;
    }

    /**
     * 지정한 패키지명의 리소스에서 아이콘을 가져옵니다.
     *
     * @param context     context
     * @param resources   resources
     * @param packageName 패키지명
     * @param resourceStr 아이콘 리소스명
     * @return 아이콘 리소스 ID
     */
    public static int getIconResource(Context context, Resources resources, String packageName, String resourceStr) {
        // Lookup order: the named drawable or mipmap, then the application icon, then the system
        // default app icon, so a valid ID is always returned.
        if (!TextUtils.isEmpty(resourceStr)) {
            Integer resourceID = getResourceImage(resources, packageName, resourceStr);
            if (resourceID != null) {
                return resourceID;
            }
        }

        Integer resourceID = context.getApplicationInfo().icon;
        if (resourceID != 0 && isValidIcon(resources, resourceID)) {
            return resourceID;
        }

        return android.R.drawable.sym_def_app_icon;
    }

    /**
     * FCM 용 메시지 Bundle 을 반환합니다.
     *
     * @param message FCM 메시지
     * @return FCM 용 Bundle
     */
    public static Bundle getMessageBundle(RemoteMessage message) {
        // Uses the intent extras when present. Otherwise the bundle is rebuilt from the data map,
        // which holds only string values.
        Bundle bundle = message.toIntent().getExtras();
        if (bundle == null || bundle.isEmpty()) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * FCM 용 JSON 메시지를 반환합니다.
     *
     * @param bundle FCM 메시지 Bundle
     * @return JSON 메시지
     * @throws JSONException JSON 파싱 에러
     */
    public static JSONObject getMessageJson(Bundle bundle) throws JSONException {
        // The payload is either one "message" string or parts "message-1" up to "message-9" joined
        // in order, e.g. "{\"a\":" + "1}" -> {"a":1}. Joining stops at the first missing index,
        // and null is returned when neither form exists.
        String messageStr = bundle.getString("message");
        if (!TextUtils.isEmpty(messageStr)) {
            return new JSONObject(messageStr);
        }
        if (bundle.containsKey("message-1")) {
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < 10; i++) {
                String key = "message-" + i;
                if (bundle.containsKey(key)) {
                    builder.append(bundle.getString(key));
                    continue;
                }
                break;
            }
            return new JSONObject(builder.toString());
        }

        return null;
    }

    /**
     * 푸시 알림 PendingIntent 용 Flag 값을 반환합니다.
     *
     * @param flag PendingIntent Flag
     * @return FLAG_IMMUTABLE 값이 적용된 Flag
     */
    public static int getPendingIntentFlags(int flag) {
        // FLAG_IMMUTABLE exists from API 23. From API 31 a PendingIntent must declare its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flag;
    }

    /**
     * 지정한 패키지명의 리소스에서 이미지 리소스명에 대한 리소스 ID 를 가져옵니다.
     *
     * @param resources       resources
     * @param packageName     패키지명
     * @param resourceNameStr 이미지 리소스명
     * @return 이미지 리소스 ID
     */
    public static Integer getResourceImage(Resources resources, String packageName, String resourceNameStr) {
        if (TextUtils.isEmpty(resourceNameStr)) {
            return null;
        }

        // Find drawable resource first.
        int resourceID = resources.getIdentifier(resourceNameStr, "drawable", packageName);
        if (resourceID != 0 && isValidIcon(resources, resourceID)) {
            return resourceID;
        }

        // Find mipmap resource last.
        resourceID = resources.getIdentifier(resourceNameStr, "mipmap", packageName);
        if (resourceID != 0 && isValidIcon(resources, resourceID)) {
            return resourceID;
        }

        return null;
    }

    /**
     * 모서리를 둥글게 한 이미지를 반환합니다.
     *
     * @param src     이미지
     * @param radiPix 모서리 반지름
     * @return 이미지
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, int radiPix) {
        // A rounded rectangle is drawn as a mask, then SRC_IN keeps source pixels only inside it.
        // The mask color matters only through its full alpha. On any failure the original bitmap
        // is returned.
        try {
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);

            final int color = 0xFF424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPix = radiPix;
            paint.setAntiAlias(true);
            // Starts fully transparent so the cut-off corners stay transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPix, roundPix, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, rect, rect, paint);
            return out;
        } catch (Exception e) {
            Log.e(TAG, "Failed to getRoundedCornerBitmap: " + e.getMessage());
        }
        return src;
    }

    /**
     * 주어진 패키지명과 리소스 사운드명에 해당하는 사운드 Uri 를 반환합니다.
     *
     * @param resources   resources
     * @param packageName 패키지명
     * @param resourceStr 사운드 리소스명
     * @return 주어진 패키지명과 리소스 사운드명에 해당하는 사운드 Uri
     */
    public static Uri getSound(Resources resources, String packageName, String resourceStr) {
        Uri sound = null;
        if (!TextUtils.isEmpty(resourceStr)) {
            // An empty name gives null, meaning no sound is set. "default" or a name with no raw
            // resource gives the system notification sound.
            if (!"default".equals(resourceStr) && resources.getIdentifier(resourceStr, "raw", packageName) != 0) {
                sound = Uri.parse("android.resource://" + packageName + "/raw/" + resourceStr);
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }

        return sound;
    }

    /**
     * 앱이 Foreground 인지 여부를 반환합니다.
     *
     * @param context context
     * @return 앱이 Foreground 인지 여부
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as not foreground.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        int myPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid) {
                    // Only IMPORTANCE_FOREGROUND counts, so visible-but-not-focused states return
                    // false.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * 지정한 아이콘 리소스가 유효한지를 반환합니다.
     *
     * @param resources        resources
     * @param resourceId 아이콘 리소스 ID
     * @return 정상 여부
     */
    public static boolean isValidIcon(Resources resources, int resourceId) {
        // Only API 26 rejects adaptive icons. Every other level accepts any resource ID without
        // loading it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return true;
        }
        try {
            return !(resources.getDrawable(resourceId, null) instanceof AdaptiveIconDrawable);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * 주어진 네트워크(http,https) 작업용 SingleThreadScheduledExecutor 를 생성하여 반환합니다.
     *
     * @return SingleThreadScheduledExecutor
     */
    private static ScheduledExecutorService newNetworkHttpScheduledExecutor() {
        // Each call creates a new thread, so the caller has to shut the executor down.
        ThreadFactory networkThreadFactory = new NamedThreadFactory("Neo-Messaging-Network-Http");
        return Executors.newSingleThreadScheduledExecutor(networkThreadFactory);
    }

    /**
     * 주어진 네트워크(img) 작업용 SingleThreadExecutor 를 생성하여 반환합니다.
     *
     * @return SingleThreadExecutor
     */
    public static ExecutorService newNetworkImgExecutor() {
        ThreadFactory networkThreadFactory = new NamedThreadFactory("Neo-Messaging-Network-Img");
        return Executors.newSingleThreadExecutor(networkThreadFactory);
    }

    /**
     * 피드백 액션을 전송합니다.
     *
     * @param url              피드백 전송 URL
     * @param eventName        이벤트 명
     * @param delayMaxSeconds  최대 딜레이 전송 시간
     */
    public static void sendFeedbackAction(final String url, final String eventName, final int delayMaxSeconds) {
        // A new executor is made per call. The task shuts it down in finally, so the thread ends
        // after one send whether it succeeds or fails.
        ScheduledExecutorService executorService = newNetworkHttpScheduledExecutor();
        final Runnable runnable = () -> {
            try {
                HttpClient client = new HttpClient(new URL(url));
                Map<String, Object> data = new HashMap<String, Object>() {{
                    put("action", eventName);
                }};
                String response = client.post(data);
                String feedbackLog = "Success to feedback action: " + eventName + ", response: " + response;
                Log.d(TAG, feedbackLog);
            } catch (Exception exception) {
                String feedbackLog = "Failed to feedback action: " + eventName + ", " + exception.getMessage();
                Log.w(TAG, feedbackLog);
            } finally {
                executorService.shutdown();
            }
        };

        if (delayMaxSeconds <= 0) {
            executorService.submit(runnable);
        } else {
            // nextInt(n) returns 0..n-1, so the delay is 1..delayMaxSeconds, e.g. max 10 -> 1 to
            // 10 seconds. A value of 0 or less sends immediately.
            int delaySeconds = new Random().nextInt(delayMaxSeconds) + 1;
            executorService.schedule(runnable, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * 피드백을 위한 FCM 메시지 기본 데이터를 Bundle 에 적용합니다.
     *
     * @param bundle FCM 메시지 Bundle
     * @return 기본 데이터 적용 여부
     */
    public static boolean setDefaultFcmParam(Bundle bundle) {
        // Only bundles with "send_id" get these keys. The timestamp is in seconds, taken from
        // "google.sent_time" in milliseconds or the current time, e.g. 1700000000123 ->
        // "1700000000".
        if (bundle != null && bundle.containsKey("send_id")) {
            bundle.putString("google.c.a.e", "1");
            bundle.putString("google.c.a.tc", "1");
            bundle.putString("google.c.a.ts", Long.toString(bundle.getLong("google.sent_time", System.currentTimeMillis()) / 1000));
            bundle.putString("google.c.a.c_id", bundle.getString("send_id"));
            return true;
        }

        return false;
    }

    /**
     * AARRGGBB 형식의 문자열을 ARGB Color 로 변환합니다.
     *
     * @param colorStr AARRGGBB 형식의 문자열
     * @return ARGB Color
     */
    public static Integer toArgb(String colorStr) {
        // Unlike PushContainer's parser, a wrong length gives null instead of throwing. Non-hex
        // characters still throw NumberFormatException. Example: "80FF0000" -> 0x80FF0000.
        if (TextUtils.isEmpty(colorStr) || colorStr.length() != 8) {
            return null;
        }
        int a = (Integer.parseInt(colorStr.substring(0, 2), 16) & 0xFF) << 24;
        int r = (Integer.parseInt(colorStr.substring(2, 4), 16) & 0xFF) << 16;
        int g = (Integer.parseInt(colorStr.substring(4, 6), 16) & 0xFF) << 8;
        int b = Integer.parseInt(colorStr.substring(6, 8), 16) & 0xFF;
        return a | r | g | b;
    }

    /**
     * ARGB Color 를 Bitmap 으로 변환합니다.
     *
     * @param color ARGB Color
     * @return Bitmap
     */
    public static Bitmap toBitmap(int color) {
        // Only exact 0 returns null, so a fully transparent non-black color such as 0x00FF0000
        // still yields a bitmap.
        if (color == Color.TRANSPARENT) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        // RGB_565 has no alpha channel, so alpha is dropped and the channels are reduced to 5/6/5
        // bits.
        bitmap.setPixel(0, 0, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        return bitmap;
    }

    /**
     * 문자열을 HTML 로 변환합니다.
     *
     * @param value 문자열
     * @return HTML 문자열
     */
    @SuppressWarnings("deprecation")
    public static CharSequence toHtml(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // HTML parsing happens only when both "<" and "</" appear. FROM_HTML_MODE_LEGACY keeps the
        // same output as the one-argument call used before API 24.
        if (value.contains("<") && value.contains("</")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(value);
            }
        }

        return value;
    }
}
