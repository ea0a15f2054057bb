package com.brareno.unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brareno.server.PlatformServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part under Robolectric: starts the SDK on an activity, points it at the platform
 * server stand-in and logs in as a guest. Each message that reaches Unity is printed as
 * "[Unity] BrareNo.OnEvent2: id|func|seq|total|body".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer();
        String serverUrl = server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPFacade facade = new PPFacade();
        facade.initialize(activity);
        facade.setProperties("{\"server_url\":\"" + serverUrl + "\"}");
        facade.loginByGamePlayIdGuest("guest");

        long end = System.currentTimeMillis() + 10000;
        while (UnityPlayer.messages.stream().noneMatch(m -> m.contains("|onLogin")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("logged in: " + facade.isPushAllow() + " push allowed, ad id " + facade.getAdvertisingID());
        server.stop();
    }
}
