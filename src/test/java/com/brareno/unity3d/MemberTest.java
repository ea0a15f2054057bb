/*
 * Calls PPFacade member methods and checks two things: the answer each one sends to Unity under
 * its request key, and the bodies the test server received. Answers are JSON with a result_code
 * and a value object. The helpers here parse them, read the code, and read one value field as
 * plain text. Calls that open an activity continue only after started has built the activity named
 * in the pending intent, so a test must call started between the facade call and reading the
 * answer. Member state carries through each test: Firebase user, core login and the cached guest
 * answer. That is why the order of calls within a test matters.
 */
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
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;


/**
 * Member calls from PPFacade to what Unity receives: logins, links, swaps, logouts, leave and the
 * expired session.
 */
public class MemberTest extends SdkTest {

    /**
     * Throws if the body is not a JSON object, which makes a malformed answer fail the test.
     */
    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * 0 is the code these tests expect from every successful call.
     */
    private static int code(String body) {
        return json(body).get("result_code").getAsInt();
    }

    private static String value(String body, String key) {
        // toString returns JSON text, so quotes are stripped. An array such as ["m1"] becomes
        // [m1], which is why conflict lists are compared with "[" + id + "]".
        return json(body).getAsJsonObject("value").get(key).toString().replace("\"", "");
    }

    /** Signs in to Firebase through FacebookAuth under the request key and returns the answer. */
    private String facebookSignIn(String requestKey) {
        // The Firebase sign-in only runs once FacebookAuth is built, so the answer is read after
        // started.
        facade.loginByFirebaseAuth(requestKey, "facebook");
        started(FacebookAuth.class);
        return unity(requestKey, "onLogin");
    }

    /** Starts the activity the SDK asked Android for, as Android would. */
    private <T extends Activity> T started(Class<T> cls) {
        // Each call consumes the next started intent, so repeated calls check activities in the
        // order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create and resume, so its sign-in logic runs as it would
        // on a device.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void guestLoginsUseTheDeviceIdsAndStartPushAndSignatureCheck() throws Exception {
        // the check at start passes once for the process: take a validator that has not passed
        resetInstance(AppSecurityValidator.class);

        // The first cached guest login has nothing stored, so it returns "" and answers through
        // Unity.
        assertEquals("", facade.loginByGamePlayIdGuestCache("first"));
        String first = unity("first", "onLogin");
        // The guest login body carries the device udid from PPDevice.
        assertEquals(PPDevice.getUdid(), json(sent("member/login/guest").get(0)).get("udid").getAsString());
        // Login also triggers push registration and a second app/config request, and both run
        // asynchronously.
        idleUntil(() -> !sent("push/register").isEmpty() && sent("app/config").size() == 2);

        // Once a guest login is stored, the call returns the stored body at once and still answers
        // Unity under the new key.
        assertEquals(first, facade.loginByGamePlayIdGuestCache("cached"));
        String cached = unity("cached", "onLogin");
        assertEquals(value(first, "member_id"), value(cached, "member_id"));

        facade.loginByGlobalGuest("global");
        assertEquals(0, code(unity("global", "onLogin")));
        // The global guest login sends the shared udid rather than the device udid.
        assertEquals(PPDevice.getUdid_share(), json(sent("member/login/global_guest").get(0)).get("udid").getAsString());
        // only the guest login is cached
        assertEquals(cached, facade.loginByGamePlayIdGuestCache("again"));
        unity("again", "onLogin");
    }

    @Test
    public void firebaseSignInsRunThroughTheActivities() {
        facade.loginByFirebaseAuth("fb", "facebook");
        // FacebookAuth finishes itself once the sign-in has ended.
        FacebookAuth facebookAuth = started(FacebookAuth.class);
        String facebook = unity("fb", "onLogin");
        assertTrue(facebookAuth.isFinishing());
        JsonObject login = json(sent("member/login/firebase").get(0));
        assertEquals("signin", login.get("action").getAsString());
        // The server sees the uid of the Firebase user that is now current.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), login.get("uid").getAsString());

        facade.loginByFirebaseAuth("apple", "apple");
        started(AppleAuth.class);
        String apple = unity("apple", "onLogin");
        // The Apple sign-in gives a Firebase user of its own, and so a different member.
        assertFalse(value(apple, "member_id").equals(value(facebook, "member_id")));

        // the fresh ID tokens go to the server, never to the log
        for (String sent : sent("member/login/firebase")) {
            String idToken = json(sent).get("id_token").getAsString();
            // Checks that the token text appears in no logged message.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(idToken)));
        }

        facade.autoLoginWithFirebaseAuth("auto");
        // Auto login reuses the current Firebase user, which is the Apple user signed in last, so
        // the member matches.
        assertEquals(value(apple, "member_id"), value(unity("auto", "onLogin"), "member_id"));

        facade.logoutByFirebaseAuth("out");
        assertEquals(0, code(unity("out", "onLogout")));
        // Firebase logout clears both the Firebase user and the core login.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(PPCore.getInstance().isLoggedIn());
    }

    @Test
    public void unlinkFreesTheProviderAndLinkReportsTheConflictingMembers() {
        // the Facebook user is a member by SNS login, and a Firebase user of its own
        facade.LoginByProviderSNS("sns", LoginManager.DEFAULT_USER_ID, "sid", "FB", "sns-token");
        // The member that owns the default Facebook id through SNS login, used below to check the
        // conflict list.
        String owner = value(unity("sns", "onLogin"), "member_id");
        facebookSignIn("fb");

        // another player's Facebook comes off: Firebase keeps the user alone
        LoginManager.setUserId("200000000000002");
        facebookSignIn("other");
        facade.unlinkSNSFromAuth("unlink", "200000000000002");
        unity("unlink", "onUnlink");
        // After the unlink only one provider entry is left on the Firebase user.
        assertEquals(1, FirebaseAuth.getInstance().getCurrentUser().getProviderData().size());

        LoginManager.setUserId(LoginManager.DEFAULT_USER_ID);
        // The default id already belongs to the SNS member, so linking fails with 603 and names
        // that member as the conflict.
        facade.linkSNSWithFirebaseAuth("conflict", "token");
        started(FacebookAuth.class);
        String conflict = unity("conflict", "onLinkFail");
        assertEquals(603, code(conflict));
        assertEquals("[" + owner + "]", value(conflict, "conflict_list"));

        LoginManager.setUserId("200000000000002");
        // The second id is owned by no member, so the link succeeds and the server login is sent
        // with action "link".
        facade.linkSNSWithFirebaseAuth("link", "token");
        started(FacebookAuth.class);
        assertEquals(0, code(unity("link", "onLink")));
        assertEquals("link", json(sent("member/login/firebase").get(0)).get("action").getAsString());

        // linked already in Firebase: only the server login is made again
        facade.linkSNSWithFirebaseAuth("relink", "token");
        started(FacebookAuth.class);
        assertEquals(0, code(unity("relink", "onLink")));
        // No failure is reported for the repeated link.
        assertFalse(UnityPlayer.messages.stream().anyMatch(m -> m.contains("relink|onLinkFail")));
    }

    @Test
    public void serverMemberCalls() {
        facebookSignIn("fb");
        String pid = LoginManager.DEFAULT_USER_ID;
        facade.LoginByProviderSNS("sns1", pid, "sid", "FB", "sns-token");
        unity("sns1", "onLogin");
        facade.LoginByProviderSNS("sns2", pid, "sid", "FB", "sns-token");
        String sns = unity("sns2", "onLogin");
        facade.ConflictCheck("conflict", "FB", pid);
        // The conflict list names the member that SNS-logged in with that provider id.
        assertEquals("[" + value(sns, "member_id") + "]", value(unity("conflict", "onConflict"), "conflict_list"));
        server.addOldMember("old-id", "old-pwd");
        facade.checkOldMember("old", "old-id", "old-pwd");
        assertEquals("old-id", value(unity("old", "onCheckmemberid"), "old_id"));
        facade.unlinkSNSFromAuth("unlink", pid);
        // The unlink answer returns the provider id it unlinked as sns_uid.
        assertEquals(pid, value(unity("unlink", "onUnlink"), "sns_uid"));
        facade.ConflictCheck("unlinked", "FB", pid);
        // Once the id is unlinked, no member conflicts on it.
        assertEquals("[]", value(unity("unlinked", "onConflict"), "conflict_list"));

        String guest = guestLogin();
        facade.swapMemberGuestToSNS("swap", value(guest, "access_token"), "sns-token");
        // Swapping a guest to SNS keeps the guest's member_id.
        assertEquals(value(guest, "member_id"), value(unity("swap", "onLogin"), "member_id"));
        facade.firebaseMemberForSwap("fswap", "from", "to", "id-token");
        assertEquals(0, code(unity("fswap", "onSwap")));

        facade.logoutWithGooglePlay("gp");
        assertEquals(0, code(unity("gp", "onLogout")));
        assertFalse(PPCore.getInstance().isLoggedIn());

        facade.loginByGlobalGuest("g1");
        unity("g1", "onLogin");
        facade.LogoutByProviderSNS();
        // This logout takes no request key, so the test waits on the login state instead of a
        // Unity answer.
        idleUntil(() -> !PPCore.getInstance().isLoggedIn());

        facade.loginByGlobalGuest("g2");
        unity("g2", "onLogin");
        facade.leaveMember("leave", 1);
        // The leave answer arrives under the "main" key, not the request key. The reason is sent
        // to the server as the string "1".
        assertEquals(0, code(unity("main", "onLeave")));
        assertEquals("1", json(sent("member/leave").get(0)).get("reason").getAsString());
        assertFalse(PPCore.getInstance().isLoggedIn());
    }

    @Test
    public void expiredSessionShowsTheAlertAndFailsTheLogin() {
        guestLogin();
        // With sessions expired, the next authenticated call fails with TOKEN_EXPIRED and the core
        // login is cleared.
        server.expireSessions();
        facade.checkPublisherPolicy("check");
        assertEquals(PlatformServer.TOKEN_EXPIRED, code(unity("check", "onCheckPublisherPolicyFail")));
        assertFalse(PPCore.getInstance().isLoggedIn());

        PPAlertDialog alert = started(PPAlertDialog.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows the token-expired message from the UI resources.
        assertEquals(alert.getString(R.string.pp_err_token_expired), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK reports a login failure to Unity under the "main" key.
        assertEquals(PlatformServer.TOKEN_EXPIRED, code(unity("main", "onLoginFail")));
    }

    @Test
    public void errorPaths() {
        server.fail("member/login/guest", 5001, "banned");
        facade.loginByGamePlayIdGuest("server");
        String banned = unity("server", "onLoginFail");
        // The server's result code and message pass to Unity unchanged.
        assertEquals(5001, code(banned));
        assertEquals("banned", json(banned).get("result_msg").getAsString());

        LoginManager.cancelNextLogin();
        facade.loginByFirebaseAuth("cancel", "facebook");
        started(FacebookAuth.class);
        // A cancelled Facebook login reports 500.
        assertEquals(500, code(unity("cancel", "onLoginFail")));

        FirebaseAuth.failNextWith("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL");
        facade.loginByFirebaseAuth("firebase", "apple");
        started(AppleAuth.class);
        // This Firebase error maps to 602 and also sends a log entry tagged AppleAuth_signin.
        assertEquals(602, code(unity("firebase", "onLoginFail")));
        idleUntil(() -> sent("log/elk").stream().anyMatch(log -> log.contains("AppleAuth_signin")));

        // Every sign-in in this test has failed, so no Firebase user exists and each of the next
        // three calls fails with 600.
        facade.autoLoginWithFirebaseAuth("nouser");
        assertEquals(600, code(unity("nouser", "onLoginFail")));
        facade.linkSNSWithFirebaseAuth("nolink", "token");
        assertEquals(600, code(unity("nolink", "onLinkFail")));
        facade.unlinkSNSFromAuth("nounlink", "pid");
        assertEquals(600, code(unity("nounlink", "onUnlinkFail")));

        facade.swapMemberGuestToSNS("swap", "no-such-guest", "sns-token");
        // An access token that matches no guest fails the swap with MEMBER_NOT_FOUND.
        assertEquals(PlatformServer.MEMBER_NOT_FOUND, code(unity("swap", "onLoginFail")));
        server.addOldMember("old-id", "old-pwd");
        facade.checkOldMember("old", "old-id", "other-pwd");
        // A wrong password fails the check with MEMBER_NOT_FOUND, the same code as an unknown id.
        assertEquals(PlatformServer.MEMBER_NOT_FOUND, code(unity("old", "onCheckmemberidFail")));
    }
}
