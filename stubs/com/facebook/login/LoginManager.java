// Stand-in for com.facebook.login.LoginManager (Facebook Login, a sign-in service, not reachable
// here). No login page opens: logInWithReadPermissions answers through the registered
// FacebookCallback, posted on the main looper, by default with a success for a local Facebook
// user. Only what the SDK uses, plus the test hooks marked below; the real package can replace it.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginManager {
    /** The local Facebook user who logs in unless a test picks another. */
    public static final String DEFAULT_USER_ID = "100000000000001";

    private static LoginManager instance;

    /** Each access token made so far, with the Facebook user it belongs to. */
    private static final Map<String, String> usersByToken = new HashMap<>();

    private static String userId = DEFAULT_USER_ID;
    private static boolean cancelNext;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Ends the Facebook session. The stand-in keeps none (every login answers anew), so there is
     * nothing to forget.
     */
    public void logOut() {
    }

    /** The callback that answers the next login (one at a time, the last registered wins). */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Logs in and answers the registered callback on the main looper: onCancel if a test asked
     * for it, else onSuccess with an access token of the local user (the same token for the same
     * user each time).
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target;
        synchronized (this) {
            target = callback;
        }
        final boolean cancel;
        final AccessToken token;
        synchronized (LoginManager.class) {
            cancel = cancelNext;
            cancelNext = false;
            token = new AccessToken(tokenFor(userId), userId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * The Facebook user id of an access token this stand-in made, or null: what Facebook answers
     * when Firebase asks whose the token is.
     */
    public static synchronized String userIdOf(String accessToken) {
        return usersByToken.get(accessToken);
    }

    /** Test hook: the local Facebook user who logs in from now on. */
    public static synchronized void setUserId(String id) {
        userId = id;
    }

    /** Test hook: the next login answers onCancel. */
    public static synchronized void cancelNextLogin() {
        cancelNext = true;
    }

    /** Test hook: back to the default user, no pending cancel, no callback. */
    public static synchronized void reset() {
        instance = null;
        userId = DEFAULT_USER_ID;
        cancelNext = false;
    }

    private static String tokenFor(String id) {
        String token = "EAAlocal" + UUID.nameUUIDFromBytes(("facebook:" + id).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        usersByToken.put(token, id);
        return token;
    }
}
