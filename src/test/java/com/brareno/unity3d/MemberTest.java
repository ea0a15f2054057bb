package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brareno.core.internal.PPCore;
import com.brareno.device.PPDevice;
import com.brareno.server.PlatformServer;
import com.brareno.ui.R;
import com.brareno.ui.activity.firebase.AppleAuth;
import com.brareno.ui.activity.firebase.FacebookAuth;
import com.brareno.ui.dialog.PPAlertDialog;
import com.brareno.ui.internal.AppSecurityValidator;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Member jobs from PPFacade to what Unity receives: logins, links, swaps, logouts, leave and the
 * expired session.
 */
public class MemberTest extends SdkTest {

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static int code(String body) {
        return json(body).get("result_code").getAsInt();
    }

    private static String value(String body, String key) {
        return json(body).getAsJsonObject("value").get(key).toString().replace("\"", "");
    }

    /** The body of the last request to path. */
    private String request(String path) {
        String prefix = "POST /" + path + " ";
        String last = null;
        for (String r : server.requests) {
            if (r.startsWith(prefix)) {
                last = r.substring(prefix.length());
            }
        }
        return last;
    }

    /** True when a request to path came after one to earlier. */
    private boolean after(String earlier, String path) {
        String requests = String.join("\n", server.requests);
        int first = requests.indexOf("POST /" + earlier + " ");
        return first >= 0 && requests.indexOf("POST /" + path + " ", first) > 0;
    }

    /** Starts the activity the SDK asked Android for, as Android would. */
    private <T extends Activity> T started(Class<T> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void guestLoginsUseTheDeviceIdsAndStartPushAndSignatureCheck() throws Exception {
        // the check at start passes once for the process: take a validator that has not passed
        resetInstance(AppSecurityValidator.class);

        assertEquals("", facade.loginByGamePlayIdGuestCache("first"));
        String first = unity("first", "onLogin");
        assertEquals(PPDevice.getUdid(), json(request("member/login/guest")).get("udid").getAsString());
        idleUntil(() -> request("push/register") != null && after("member/login/guest", "app/config"));

        assertEquals(first, facade.loginByGamePlayIdGuestCache("cached"));
        assertEquals(value(first, "member_id"), value(unity("cached", "onLogin"), "member_id"));

        facade.loginByGlobalGuest("global");
        assertEquals(0, code(unity("global", "onLogin")));
        assertEquals(PPDevice.getUdid_share(), json(request("member/login/global_guest")).get("udid").getAsString());
    }

    @Test
    public void firebaseSignInsRunThroughTheActivities() {
        facade.loginByFirebaseAuth("fb", "facebook");
        FacebookAuth facebookAuth = started(FacebookAuth.class);
        String facebook = unity("fb", "onLogin");
        assertTrue(facebookAuth.isFinishing());
        JsonObject sent = json(request("member/login/firebase"));
        assertEquals("signin", sent.get("action").getAsString());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), sent.get("uid").getAsString());

        facade.loginByFirebaseAuth("apple", "apple");
        started(AppleAuth.class);
        String apple = unity("apple", "onLogin");
        assertFalse(value(apple, "member_id").equals(value(facebook, "member_id")));

        facade.autoLoginWithFirebaseAuth("auto");
        assertEquals(value(apple, "member_id"), value(unity("auto", "onLogin"), "member_id"));

        facade.logoutByFirebaseAuth("out");
        assertEquals(0, code(unity("out", "onLogout")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(PPCore.getInstance().isLoggedIn());
    }

    @Test
    public void linkReportsTheConflictingMembers() {
        // the Facebook user is a member by SNS login, and a Firebase user of its own
        facade.LoginByProviderSNS("sns", LoginManager.DEFAULT_USER_ID, "sid", "FB", "sns-token");
        String owner = value(unity("sns", "onLogin"), "member_id");
        facade.loginByFirebaseAuth("fb", "facebook");
        started(FacebookAuth.class);
        unity("fb", "onLogin");

        FirebaseAuth.getInstance().signInAnonymously();
        facade.linkSNSWithFirebaseAuth("conflict", "token");
        started(FacebookAuth.class);
        String conflict = unity("conflict", "onLinkFail");
        assertEquals(603, code(conflict));
        assertEquals("[" + owner + "]", value(conflict, "conflict_list"));

        LoginManager.setUserId("200000000000002");
        facade.linkSNSWithFirebaseAuth("link", "token");
        started(FacebookAuth.class);
        assertEquals(0, code(unity("link", "onLink")));
        assertEquals("link", json(request("member/login/firebase")).get("action").getAsString());
    }

    @Test
    public void serverMemberCalls() {
        facade.LoginByProviderSNS("sns", "pid", "sid", "FB", "sns-token");
        String sns = unity("sns", "onLogin");
        facade.ConflictCheck("conflict", "FB", "pid");
        assertEquals("[" + value(sns, "member_id") + "]", value(unity("conflict", "onConflict"), "conflict_list"));
        facade.checkOldMember("old", "old-id", "old-pwd");
        assertEquals("old-id", value(unity("old", "onCheckmemberid"), "old_id"));
        facade.unlinkSNSFromAuth("unlink", "pid");
        assertEquals("pid", value(unity("unlink", "onUnlink"), "sns_uid"));

        facade.swapMemberGuestToSNS("swap", "guest-token", "sns-token");
        assertEquals(0, code(unity("swap", "onLogin")));
        facade.firebaseMemberForSwap("fswap", "from", "to", "id-token");
        assertEquals(0, code(unity("fswap", "onSwap")));

        facade.logoutWithGooglePlay("gp");
        assertEquals(0, code(unity("gp", "onLogout")));
        assertFalse(PPCore.getInstance().isLoggedIn());

        facade.loginByGlobalGuest("g1");
        unity("g1", "onLogin");
        facade.LogoutByProviderSNS();
        idleUntil(() -> !PPCore.getInstance().isLoggedIn());

        facade.loginByGlobalGuest("g2");
        unity("g2", "onLogin");
        facade.leaveMember("leave", 1);
        assertEquals(0, code(unity("main", "onLeave")));
        assertEquals("1", json(request("member/leave")).get("reason").getAsString());
        assertFalse(PPCore.getInstance().isLoggedIn());
    }

    @Test
    public void expiredSessionShowsTheAlertAndFailsTheLogin() {
        guestLogin();
        server.expireSessions();
        facade.unlinkSNSFromAuth("unlink", "pid");
        assertEquals(PlatformServer.TOKEN_EXPIRED, code(unity("unlink", "onUnlinkFail")));
        assertFalse(PPCore.getInstance().isLoggedIn());

        PPAlertDialog alert = started(PPAlertDialog.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(alert.getString(R.string.pp_err_token_expired), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PlatformServer.TOKEN_EXPIRED, code(unity("main", "onLoginFail")));
    }

    @Test
    public void errorPaths() {
        server.fail("member/login/guest", 5001, "banned");
        facade.loginByGamePlayIdGuest("server");
        String banned = unity("server", "onLoginFail");
        assertEquals(5001, code(banned));
        assertEquals("banned", json(banned).get("result_msg").getAsString());

        LoginManager.cancelNextLogin();
        facade.loginByFirebaseAuth("cancel", "facebook");
        started(FacebookAuth.class);
        assertEquals(500, code(unity("cancel", "onLoginFail")));

        FirebaseAuth.failNextWith("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL");
        facade.loginByFirebaseAuth("firebase", "apple");
        started(AppleAuth.class);
        assertEquals(602, code(unity("firebase", "onLoginFail")));

        facade.autoLoginWithFirebaseAuth("nouser");
        assertEquals(600, code(unity("nouser", "onLoginFail")));
        facade.linkSNSWithFirebaseAuth("nolink", "token");
        assertEquals(600, code(unity("nolink", "onLinkFail")));

        facade.setProperties("{\"server_url\":\"http://127.0.0.1:1\"}");
        facade.loginByGlobalGuest("network");
        assertEquals(911, code(unity("network", "onLoginFail")));
    }
}
