package com.brareno.unity3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.internal.PPCore;
import com.brareno.server.PlatformServer;
import com.brareno.ui.internal.AppSecurityValidator;
import com.facebook.login.LoginManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part: an activity, PPFacade.initialize, setProperties with the platform server
 * stand-in's URL. Reads what reaches UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected PlatformServer server;
    protected Activity activity;
    protected PPFacade facade;
    protected String serverUrl;

    @Before
    public void startSdk() throws Exception {
        // singletons outlive a test in Robolectric's class loader
        resetInstance(PPCore.class);
        resetInstance(AppSecurityValidator.class);
        FirebaseApp.clearInstancesForTest();
        FirebaseAuth.reset();
        LoginManager.reset();
        BillingClient.testReset();
        UnityPlayer.messages.clear();
        server = new PlatformServer();
        serverUrl = server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // kept from an earlier run of the game, so the check at start reaches the server too
        PPBase.initialize(activity);
        PPDataCacheManager.putString("server_url", serverUrl);
        facade = new PPFacade();
        facade.initialize(activity);
        facade.setProperties("{\"server_url\":\"" + serverUrl + "\"}");
    }

    protected static void resetInstance(Class<?> single) throws Exception {
        Field instance = single.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; Unity got " + UnityPlayer.messages);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the message "id|func|1|1|body" and returns its body. */
    protected static String unity(String id, String func) {
        String prefix = "BrareNo.OnEvent2: " + id + "|" + func + "|";
        idleUntil(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith(prefix)));
        String message = UnityPlayer.messages.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        return message.substring(prefix.length()).replaceFirst("^\\d+\\|\\d+\\|", "");
    }

    /** The bodies of the POST requests to path that the platform server has seen, the newest first. */
    protected List<String> sent(String path) {
        String prefix = "POST /" + path + " ";
        List<String> bodies = new ArrayList<>();
        for (String request : server.requests) {
            if (request.startsWith(prefix)) {
                bodies.add(0, request.substring(prefix.length()));
            }
        }
        return bodies;
    }

    /** Logs in as a guest under the request key "login". */
    protected String guestLogin() {
        facade.loginByGamePlayIdGuest("login");
        return unity("login", "onLogin");
    }
}
