/*
 * Drives CachedWWW against the test server and checks each answer Unity gets: status line, body
 * and whether it came from the disk cache. One test walks a single URL through network, cache,
 * forced reload, closed cache, reopened cache and deleted cache, and counts the GETs the server
 * saw at each step. The other checks that an HTTP error status reaches the task with its reason
 * phrase and no data.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.http.HttpResponseCache;

import com.brareno.core.internal.PPCore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/** Unity's CachedWWW against the platform server stand-in's plain HTTP paths. */
@Config(shadows = CachedWWWTest.RealHttpResponseCache.class)
public class CachedWWWTest extends SdkTest {

    /** Robolectric's own shadow of HttpResponseCache caches nothing: this empty one lets Android's cache run. */
    @Implements(HttpResponseCache.class)
    public static class RealHttpResponseCache {
    }

    /**
     * One instance serves every query of a test; opening, flushing, closing and deleting the cache
     * go through static calls, so the cache outlives any one query.
     */
    private final CachedWWW www = new CachedWWW();

    /** Waits until Unity hears the key, then the task is done. */
    private static CachedWWW.Task done(CachedWWW.Task task, String key) {
        // Each query is told to report to Loader.OnLoaded, so the key in the message says which
        // query has ended.
        idleUntil(() -> UnityPlayer.messages.contains("Loader.OnLoaded: " + key));
        assertFalse(task.isBusy());
        return task;
    }

    private long fetched() {
        // A cached answer sends nothing to the server, so this count tells network answers from
        // cache answers.
        return server.requests.stream().filter(r -> r.startsWith("GET /cdn/a.json")).count();
    }

    @Test
    public void queryDataFromNetworkThenCache() throws Exception {
        // Android's HTTP stack loads this at start on a device; the cache needs it initialized
        Class.forName("com.android.okhttp.OkHttpClient");
        // Built from the core's server URL so that the request reaches the test server.
        String url = PPCore.getInstance().getServerUrl() + "/cdn/a.json";
        server.raw("cdn/a.json", 200, "{\"v\":1}");
        assertTrue(CachedWWW.open(activity));
        try {
            CachedWWW.Task task = done(www.queryData(activity, "Loader", "OnLoaded", "k1", url), "k1");
            // The first query finds nothing cached, so it goes to the network and returns "200
            // OK", the body {"v":1} and isCached false.
            assertEquals("200 OK {\"v\":1} false", task.getStatusCode() + " " + task.getMessage() + " "
                    + new String(task.getData()) + " " + task.isCached());
            assertEquals(1, fetched());

            // The server now serves {"v":2}, so a cached answer shows up as the old body.
            server.raw("cdn/a.json", 200, "{\"v\":2}");
            // Extra headers with false still get the cached {"v":1}, and the GET count stays at 1.
            task = done(www.queryData(activity, "Loader", "OnLoaded", "k2", url,
                    Collections.singletonMap("Accept", "application/json"), false), "k2");
            assertTrue(task.isCached());
            assertEquals("{\"v\":1}", new String(task.getData()));
            assertEquals(1, fetched());

            // With true the answer comes from the network rather than the cache.
            task = done(www.queryData(activity, "Loader", "OnLoaded", "k3", url, true), "k3");
            assertTrue(task.hasData());
            assertFalse(task.isCached());

            // closed, the cache answers nothing; open again, it still holds what it kept
            CachedWWW.flush();
            CachedWWW.close();
            // With the cache closed this query has to reach the network, and it gets the new
            // {"v":2}.
            task = done(www.queryData(activity, "Loader", "OnLoaded", "k4", url), "k4");
            assertEquals("{\"v\":2} false", new String(task.getData()) + " " + task.isCached());
            // Across the k3 and k4 queries the server has seen exactly one more GET, for a total
            // of 2.
            assertEquals(2, fetched());
            assertTrue(CachedWWW.open(activity));
            assertTrue(done(www.queryData(activity, "Loader", "OnLoaded", "k5", url), "k5").isCached());

            // Deleting drops what the cache kept, so k6 goes to the network and is the third GET.
            CachedWWW.delete();
            assertFalse(done(www.queryData(activity, "Loader", "OnLoaded", "k6", url), "k6").isCached());
            assertEquals(3, fetched());
        } finally {
            // Closing in finally keeps a failed assertion from leaving the static cache open for
            // the next test.
            CachedWWW.close();
        }
    }

    @Test
    public void httpErrorStatus() {
        server.raw("cdn/gone.json", 404, "gone");
        CachedWWW.Task task = done(www.queryData(activity, "Loader", "OnLoaded", "k1",
                PPCore.getInstance().getServerUrl() + "/cdn/gone.json"), "k1");
        // The 404 and its reason phrase "Not Found" reach the task unchanged, and the body "gone"
        // is not exposed as data.
        assertEquals(404, task.getStatusCode());
        assertEquals("Not Found", task.getMessage());
        assertFalse(task.hasData());
    }
}
