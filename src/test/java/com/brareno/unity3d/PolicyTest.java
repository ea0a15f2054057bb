/*
 * Drives the SDK facade through consent policies, tracking, log posts, the generic request and
 * device queries. Each result is checked either in the JSON bodies the fake server recorded for a
 * path, read with sent, or in the callback strings delivered to Unity under a caller id, read with
 * unity(id, func). Posts are asynchronous, so each server check waits with idleUntil. Only the
 * publisher, tracking and generic request tests log in, and the request test does so partway
 * through.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.HashMap;

/** Policies, tracking, logs, the generic request, the advertising id and Play services. */
public class PolicyTest extends SdkTest {

    @Test
    public void advertisePolicyIsKeptAndSentBeforeALogin() {
        // Going by the posted body, the three booleans land as ad, night and push: (true, false,
        // true) gives ad true, night false and push true.
        facade.setAdvertisePolicy(true, false, true);
        idleUntil(() -> sent("policy/advertise").contains("{\"push\":true,\"ad\":true,\"night\":false}"));
        assertTrue(facade.isAdvertiseTerm());
        assertFalse(facade.isAdvertiseNightTerm());

        facade.setAdvertisePolicyLocal(false, true);
        assertFalse(facade.isAdvertiseTerm());
        assertTrue(facade.isAdvertiseNightTerm());
        // the two-value form keeps the night consent set before
        facade.setAdvertisePolicy(true, false);
        // Here ad is true and push false, while night stays true from the local call above, which
        // is why the body reads night true.
        idleUntil(() -> sent("policy/advertise").contains("{\"push\":false,\"ad\":true,\"night\":true}"));
        // The message form posts the text beside ad and night, with no push field, and both stored
        // consents end up false.
        facade.setAdvertisePolicy(false, false, "no ads");
        idleUntil(() -> sent("policy/advertise").contains("{\"message\":\"no ads\",\"ad\":false,\"night\":false}"));
        assertFalse(facade.isAdvertiseTerm() || facade.isAdvertiseNightTerm());
        // None of these consent calls delivers a message to Unity.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void publisherPolicyIsKeptSentAndChecked() {
        guestLogin();
        // The publisher consent starts unset after a fresh guest login.
        assertFalse(facade.isPrivacyPolicy());
        facade.setPublisherPolicy(true);
        assertTrue(facade.isPrivacyPolicy());
        idleUntil(() -> sent("policy/publisher").contains("{\"approved\":true}"));

        // The one-argument check reports a null publisher, and the two-argument form echoes back
        // the publisher name it was given.
        facade.checkPublisherPolicy("c1");
        assertEquals("{\"result_code\":0,\"result_msg\":\"ok\",\"value\":{\"publisher\":null,\"approved\":true}}",
                unity("c1", "onCheckPublisherPolicy"));
        facade.checkPublisherPolicy("c2", "studio");
        assertTrue(unity("c2", "onCheckPublisherPolicy").contains("{\"publisher\":\"studio\",\"approved\":true}"));
    }

    @Test
    public void trackingReachesTheServer() {
        guestLogin();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("level", "3");
        // Two event forms post to the same path with different bodies, category/action versus
        // seq/extra, and the same map serves as user properties on tracking/user.
        facade.logTrackingEvent("stage", "clear");
        facade.eventTracking("7", extra);
        facade.setUserIdAndProperties("u1", extra);
        idleUntil(() -> sent("tracking/event").contains("{\"category\":\"stage\",\"action\":\"clear\"}"));
        idleUntil(() -> sent("tracking/event").contains("{\"seq\":\"7\",\"extra\":{\"level\":\"3\"}}"));
        idleUntil(() -> sent("tracking/user").contains("{\"user_id\":\"u1\",\"properties\":{\"level\":\"3\"}}"));
    }

    @Test
    public void logsArePosted() {
        facade.sendelk("boot", "slow start");
        // The numeric arguments map to complete_code 1, type 2 and error_code 404 in the posted
        // body.
        facade.sendDownloadLog("a.bundle,b.bundle", 1, 2, 404, "http://cdn/b.bundle");
        idleUntil(() -> sent("log/elk").contains("{\"key\":\"boot\",\"message\":\"slow start\"}"));
        idleUntil(() -> sent("log/download").contains("{\"url_list\":\"a.bundle,b.bundle\",\"url\":\"http://cdn/b.bundle\","
                + "\"complete_code\":1,\"type\":2,\"error_code\":404}"));
    }

    @Test
    public void genericRequest() {
        // An empty query comes back as null and a null body as an empty object.
        facade.request("game/rank", "", null, false, "GET", "r1");
        assertEquals("{\"result_code\":0,\"result_msg\":\"ok\",\"value\":{\"method\":\"GET\",\"path\":\"game/rank\","
                + "\"query\":null,\"body\":{}}}", unity("r1", "onRequest"));
        // needs the session, nobody logged in: the server's expired code
        facade.request("game/score", "", "{}", true, "POST", "r2");
        assertEquals("{\"result_code\":4011,\"result_msg\":\"access token expired\"}", unity("r2", "onRequestFail"));

        // The member id is pulled out of the login result with a regex so the expected body can
        // include it: a session request adds a member object beside the caller's fields, and the
        // echoed method is POST though PATCH was passed.
        String memberId = guestLogin().replaceAll(".*\"member_id\":\"([^\"]+)\".*", "$1");
        facade.request("game/score", "stage=2", "{\"score\":50}", true, "PATCH", "r3");
        assertEquals("{\"result_code\":0,\"result_msg\":\"ok\",\"value\":{\"method\":\"POST\",\"path\":\"game/score\","
                + "\"query\":\"stage=2\",\"body\":{\"score\":50,\"member\":{\"member_id\":\"" + memberId + "\"}}}}",
                unity("r3", "onRequest"));
        // server.fail makes the path answer with the given code and message, which reach Unity
        // unchanged through onRequestFail; r4 passes an empty method.
        server.fail("game/score", 5001, "closed season");
        facade.request("game/score", "", "{}", true, "", "r4");
        assertEquals("{\"result_code\":5001,\"result_msg\":\"closed season\"}", unity("r4", "onRequestFail"));
    }

    @Test
    public void advertisingIdAndPlayServices() {
        String id = facade.getAdvertisingID();
        // Thirty-six characters of hex digits and dashes, the printed UUID shape, and a second
        // call returns the same value.
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertEquals(id, facade.getAdvertisingID());
        // GoogleApiAvailability answers SERVICE_INVALID under Robolectric
        assertFalse(facade.isMobileService());
    }
}
