/*
 * Checks start-up in several ways: the content provider and delegate exist after initialize, and
 * the server_url property decides whether calls reach the server. The app-signature check compares
 * the package's certificates with the list in the server's app/config answer. A pass is cached
 * under app_config, and that cache is read when the server cannot be reached. Guest logins send
 * the device udid, and PPProvider shares the cached uuid.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.AppSecurityValidator;
import com.brareno.ui.internal.PPProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.neo.device.NeoApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


/** Start, properties, app signature check, device ids. */
public class StartTest extends SdkTest {

    @Test
    public void startCreatesTheSdkAndJoinsTheDelegate() {
        // facade.initialize in SdkTest has already set the app context and the PPImpl delegate;
        // building the provider must not undo that.
        PPProvider provider = Robolectric.setupContentProvider(PPProvider.class);
        assertNotNull(PPBase.getAppContext());
        assertNotNull(provider);

        assertNotNull(PPImpl.getInstanceIfValid().getDelegate());
    }

    @Test
    public void theServerUrlPropertyPointsEveryCall() throws Exception {
        // An empty server_url is stored along with other keys such as game, which lands in the
        // data cache.
        facade.setProperties("{\"server_url\":\"\",\"game\":\"demo\"}");
        assertEquals("demo", PPDataCacheManager.getString("game", null));
        facade.loginByGamePlayIdGuest("early");
        // With no server, a guest login fails with 911 on onLoginFail under its own key.
        assertEquals(911, new JSONObject(unity("early", "onLoginFail")).getInt("result_code"));

        // Restoring the URL is enough for the next guest login to succeed with 0.
        facade.setProperties("{\"server_url\":\"" + serverUrl + "\"}");
        assertEquals(0, new JSONObject(guestLogin()).getInt("result_code"));
    }

    private void signWith(String certificate) {
        // This edits Robolectric's own package record, so later reads of the package's signing
        // info see the certificate set here.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        // Current and past certificates are set to the same one.
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[]{new Signature(certificate)});
    }

    /** Lets the check made at start pass, then starts the checks anew. */
    private void freshCheck() throws Exception {
        // The check started by SdkTest writes app_config once it passes; after that, the cache and
        // the validator singleton are cleared so the test's check starts from nothing.
        idleUntil(() -> !PPDataCacheManager.getString("app_config", "").isEmpty());
        PPDataCacheManager.remove("app_config");
        resetInstance(AppSecurityValidator.class);
    }

    private void answerSignatures(String... signatures) {
        // The answer has the shape {"check":{"signatures":[...]}} with the given strings.
        server.answer("app/config", request -> {
            JsonArray list = new JsonArray();
            for (String signature : signatures) {
                list.add(signature);
            }
            JsonObject check = new JsonObject();
            check.add("signatures", list);
            JsonObject config = new JsonObject();
            config.add("check", check);
            return config;
        });
    }

    @Test
    public void aSignatureMismatchReachesUnityAndAPassIsKept() throws Exception {
        freshCheck();
        signWith("0102030405");
        answerSignatures("other");
        guestLogin();
        // A mismatch reaches Unity as 4031 on onInvalidAppSignature under "main", and nothing is
        // cached.
        assertEquals(4031, new JSONObject(unity("main", "onInvalidAppSignature")).getInt("result_code"));
        assertEquals("", PPDataCacheManager.getString("app_config", ""));

        UnityPlayer.messages.clear();
        // The second list also holds the app's real first signature, so the check passes and its
        // config is cached.
        answerSignatures("other", new JSONArray(NeoApp.getAppSignatures(activity)).getString(0));
        facade.loginByGlobalGuest("again");
        unity("again", "onLogin");
        idleUntil(() -> !PPDataCacheManager.getString("app_config", "").isEmpty());
        assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m.contains("onInvalidAppSignature")));
    }

    @Test
    public void aNetworkFailureChecksTheCachedConfig() throws Exception {
        freshCheck();
        signWith("0102030405");
        answerSignatures("other");
        // The cached config lists only "other", and emptying server_url makes the fetch fail, so
        // the cache alone leads to the 4031 below.
        PPDataCacheManager.putString("app_config", "{\"check\":{\"signatures\":[\"other\"]}}");
        facade.setProperties("{\"server_url\":\"\"}");
        AppSecurityValidator.getInstance().checkAppSignatureValidity();
        assertEquals(4031, new JSONObject(unity("main", "onInvalidAppSignature")).getInt("result_code"));
    }

    @Test
    public void loginsSendTheDeviceIdsAndTheProviderSharesTheUuid() throws Exception {
        guestLogin();
        String shared = PPDeviceUtil.getShareUuid();
        // The recorded guest login request carries the device udid in its body.
        String login = server.requests.stream().filter(r -> r.contains("/member/login/guest")).findFirst().get();
        assertTrue(login.contains("\"udid\":\"" + PPDevice.getUdid() + "\""));

        PPProvider provider = Robolectric.setupContentProvider(PPProvider.class);
        // The uuid path answers a cursor whose uuid column equals the shared uuid; any other path
        // gives null.
        Cursor cursor = provider.query(Uri.parse("content://com.brareno.ui.ppprovider/uuid"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(shared, cursor.getString(cursor.getColumnIndex("uuid")));
        assertNull(provider.query(Uri.parse("content://com.brareno.ui.ppprovider/other"), null, null, null, null));

        // Once pp_uuid_share is gone from the cache, the uuid cursor has no rows.
        PPDataCacheManager.remove("pp_uuid_share");
        assertFalse(provider.query(Uri.parse("content://com.brareno.ui.ppprovider/uuid"), null, null, null, null).moveToFirst());
    }
}
