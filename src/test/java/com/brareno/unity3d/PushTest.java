/*
 * Tests remote and local notifications through the push service, the alarm calls on the facade and
 * the push click activity. Results are observed in Robolectric's notification and alarm shadows,
 * in the Unity message list and in the fake server's recorded posts. Remote messages are fed by
 * calling the service with a built RemoteMessage, and local ones by firing a scheduled alarm's
 * PendingIntent. Notifications are found by a tag of package name and push type plus a numeric id.
 * A click is simulated by starting the activity from the notification's saved intent.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

import com.brareno.badge.PPBadge;
import com.brareno.base.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.task.PPTask;
import com.brareno.core.task.PPTaskCallback;
import com.brareno.push.PPPushClickActivity;
import com.brareno.push.PPPushService;
import com.brareno.push.util.PPMsgUtil;
import com.brareno.ui.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Remote and local pushes, their clicks, alarms, allow flags, FCM topics, feedback. */
public class PushTest extends SdkTest {
    /**
     * PUSH is left unclosed so each test can append more fields before the closing brace.
     */
    private static final String PUSH = "{\"type\":\"event\",\"title\":\"Hello\",\"content\":\"World\",\"send_id\":77,\"badge\":3";
    private static final String LOCAL = "{\"type\":\"local\",\"title\":\"Come back\",\"content\":\"Energy is full\"}";

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /** Google's push service hands a message to the app's messaging service. */
    private void receiveRemote(String message) {
        // The bundle mimics FCM data: the JSON payload sits under message, next to the send id.
        Bundle data = new Bundle();
        data.putString("send_id", "77");
        data.putString("message", message);
        Robolectric.setupService(PPPushService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** The open count needs a session and the app config that the login loads. */
    private void login() {
        guestLogin();
        idleUntil(() -> PPCore.getInstance().getConfig() != null);
    }

    private Notification awaitNotification(String type, int id) {
        // The tag keeps pushes of different types apart, while the id tells apart pushes of one
        // type, as local alarms 5 and 8 show.
        String tag = activity.getPackageName() + ":" + type;
        idleUntil(() -> notifications().getNotification(tag, id) != null);
        return notifications().getNotification(tag, id);
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    private static String clickInfo(Notification notification) {
        // The content PendingIntent's saved intent carries the push data under push_click_info,
        // which is how each notification's own content is checked.
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_click_info");
    }

    /** Taps the notification: its PendingIntent starts PPPushClickActivity, which relays the click. */
    private void click(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PPPushClickActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is created, run through its lifecycle and destroyed. The main looper is
        // then idled so the open post and the follow-up launch can happen.
        Robolectric.buildActivity(PPPushClickActivity.class, intent).setup().destroy();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void remotePushIsShownBadgedAndReachesUnity() {
        login();
        // A file URI of a packaged drawable lets the background image load without network.
        String image = new File("src/main/res/drawable/gcm_notification_large_icon.png").toURI().toString();
        receiveRemote(PUSH + ",\"noti_bg_image_url\":\"" + image + "\"}");

        String info = unity("main", "onReceiveNotification");
        assertTrue(info, info.contains("\"from\":\"remote\"") && info.contains("\"send_id\":77"));
        Notification notification = awaitNotification("event", 0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Remote pushes use the nwz_notify channel and an expanded view built from
        // pp_notification, and the badge count is taken from the payload's badge field, 3.
        assertEquals("nwz_notify", notification.getChannelId());
        assertEquals(R.layout.pp_notification, notification.bigContentView.getLayoutId());
        assertEquals(3, PPBadge.Factory.getInstance().getBadgeCount());
        // in the foreground the open is counted at once
        idleUntil(() -> sent("push/open").contains("{\"send_id\":\"77\"}"));
    }

    @Test
    public void clickCountsTheOpenThenLaunchesTheAppOrOpensTheAd() {
        login();
        // Restricted input mode on the keyguard simulates a locked screen at the moment of the
        // click.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        // A launcher activity is registered so the click has an app entry point to start, and the
        // test expects exactly that component.
        ComponentName game = new ComponentName(activity.getPackageName(), "com.game.UnityPlayerActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

        receiveRemote(PUSH + "}");
        click(awaitNotification("event", 0));
        idleUntil(() -> sent("push/open").contains("{\"send_id\":\"77\"}"));
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(game, launch.getComponent());

        // An ad push with a url opens that url in an ACTION_VIEW intent instead of launching the
        // app.
        receiveRemote("{\"type\":\"ad\",\"title\":\"Sale\",\"content\":\"50%\",\"url\":\"https://shop.example/sale\"}");
        click(awaitNotification("ad", 0));
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/sale", browser.getDataString());
    }

    @Test
    public void localAlarmsAreCancelledFiredAndRegisteredAgainAfterReboot() throws Exception {
        facade.registerAlarm(5, 60000, LOCAL);
        facade.registerAlarm(6, 60000, LOCAL);
        facade.cancelAlarm(6);
        // getNextScheduledAlarm removes the alarm from the shadow, unlike peek, which is how the
        // loss of alarms on reboot is simulated. Only alarm 5 was left after cancelling 6.
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm(); // the reboot loses it
        assertNull(alarms().peekNextScheduledAlarm());

        // The boot broadcast makes the SDK register the saved alarm again, with a trigger time
        // within one second of the original.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm again = alarms().peekNextScheduledAlarm();
        assertEquals(alarm.triggerAtTime, again.triggerAtTime, 1000);

        // Sending the PendingIntent fires the alarm by hand, and the local push is shown under id
        // 5, the id given to registerAlarm.
        again.operation.send();
        assertTrue(unity("main", "onReceiveNotification").contains("\"from\":\"local\""));
        assertEquals("Come back", awaitNotification("local", 5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // a second push of the type is shown beside it, and each opens its own
        facade.registerAlarm(8, 0, LOCAL.replace("Energy is full", "A gift arrived"));
        alarms().getNextScheduledAlarm().operation.send();
        Notification gift = awaitNotification("local", 8);
        assertTrue(clickInfo(gift).contains("A gift arrived"));
        assertTrue(clickInfo(awaitNotification("local", 5)).contains("Energy is full"));

        facade.cancelAllAlarm();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void exactAlarmsAreAskedForAndUsedWhenAllowed() {
        // Without the exact-alarm permission the alarm gets Robolectric's heuristic window. Once
        // the permission is allowed, registering the same id again gives an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(facade.checkScheduleExactAlarms());
        facade.registerAlarm(5, 60000, LOCAL);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().getNextScheduledAlarm().getWindowLengthMs());

        // The request opens the system settings screen for the exact-alarm permission.
        facade.requestScheduleExactAlarm();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(facade.checkScheduleExactAlarms());
        facade.registerAlarm(5, 60000, LOCAL);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void allowFlagsAreKeptAndALocalPushNotAllowedIsNotShown() throws Exception {
        // Only the local flag matters for the alarms below; the remote flag is just stored and
        // read back.
        facade.setPushAllow(false);
        facade.setLocalPushAllow(false);
        assertFalse(facade.isPushAllow());
        assertFalse(facade.isLocalPushAllow());

        facade.registerAlarm(5, 0, LOCAL);
        alarms().getNextScheduledAlarm().operation.send();
        // Unity still receives the event for alarm 5 although it is not shown, and unity() waits
        // for it before the flag is turned back on.
        unity("main", "onReceiveNotification");
        facade.setLocalPushAllow(true);
        assertTrue(facade.isLocalPushAllow());
        facade.registerAlarm(7, 0, LOCAL);
        alarms().getNextScheduledAlarm().operation.send();
        awaitNotification("local", 7);
        // Turning the flag back on does not bring back the suppressed alarm 5.
        assertNull(notifications().getNotification(activity.getPackageName() + ":local", 5));
    }

    @Test
    public void fcmTokenIsRegisteredAndTopicsFollowTheServerList() {
        // setTopics decides the topic list the fake server returns, and the client subscribes to
        // exactly those topics.
        server.setTopics("event", "notice");
        // a token before any login waits for the login's registration
        Robolectric.setupService(PPPushService.class).onNewToken("first-token");
        // The early token leads to exactly one push/register once the login is done.
        guestLogin();
        idleUntil(() -> topics().equals(Set.of("event", "notice")));
        assertEquals(1, sent("push/register").size());
        assertTrue(PPCore.getInstance().isLoggedIn());

        // a new token registers again; the server now answers another list
        server.setTopics("notice", "guild");
        Robolectric.setupService(PPPushService.class).onNewToken("new-token");
        // event is dropped and guild added, so topics missing from the new list are unsubscribed.
        idleUntil(() -> topics().equals(Set.of("notice", "guild")));

        // Local subscribe and unsubscribe change the set directly: notice leaves and night joins.
        facade.subscribeToTopicPush("night");
        facade.unsubscribeFromTopicPush("notice");
        assertEquals(Set.of("guild", "night"), topics());
    }

    @Test
    public void feedbackActionIsPosted() {
        // The server answers 200 with an empty body, and the feedback post to the core's server
        // url carries action=open in its body.
        server.raw("feedback", 200, "");
        PPMsgUtil.sendFeedbackAction(PPCore.getInstance().getServerUrl() + "/feedback", "open", 0);
        idleUntil(() -> sent("feedback").contains("action=open"));
    }

    @Test
    public void aTaskWhoseWorkFailsUncheckedStillEndsInOnFail() {
        AtomicReference<PPException> failed = new AtomicReference<>();
        // doWork throws a NullPointerException on the null input. The task wraps it as the cause
        // of a PPException and hands that to onFail instead of letting it escape.
        new PPTask<String, String>(new PPTaskCallback<>()) {
            @Override
            protected String doWork(String image) {
                return image.substring(1);
            }

            @Override
            protected void onFail(PPException e) {
                failed.set(e);
            }
        }.execute(null);
        idleUntil(() -> failed.get() != null);
        assertTrue(failed.get().getCause() instanceof NullPointerException);
    }

    @Test
    public void badPushesShowNothing() throws Exception {
        // An unknown type without a title and a non-JSON alarm payload each produce neither a
        // notification nor a Unity message, so after the valid push both counts are exactly one.
        receiveRemote("{\"type\":\"quest\",\"content\":\"no title\",\"badge\":2}");
        facade.registerAlarm(9, 0, "not json");
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(activity.getMainLooper()).idle();

        receiveRemote(PUSH + "}");
        awaitNotification("event", 0);
        assertEquals(1, notifications().size());
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains("onReceiveNotification")).count());
    }
}
