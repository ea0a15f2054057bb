/*
 * Exercises Play Billing purchases end to end through the facade against a test BillingClient. Its
 * products, next purchase result, delay and owned list are set and read through test hooks. Every
 * test but the no-login case logs in as a guest and registers products, then triggers a facade
 * call and reads the Unity callback with take, which joins a message split into pieces. Posts to
 * purchase/verify and purchase/finish are checked through sent, and the owned list shows whether
 * Play consumed or acknowledged a purchase.
 */
package com.brareno.unity3d;

import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Prices, purchase, finish, retry, subscription status, through PPFacade after a guest login. */
public class PurchaseTest extends SdkTest {

    /**
     * Registers one in-app product and one subscription. Prices are in micros, so 990000 is the
     * $0.99 shown.
     */
    private void products() {
        BillingClient.testAddProduct(INAPP, "gem100", "100 Gems", "$0.99", 990000, "USD");
        BillingClient.testAddProduct(SUBS, "vip", "VIP", "$4.99", 4990000, "USD");
    }

    /** Waits for id|func, takes its pieces out of the messages and returns the body read as JSON. */
    private static JsonObject take(String id, String func) {
        String prefix = "BrareNo.OnEvent2: " + id + "|" + func + "|";
        // The return value is dropped: the call only waits until the callback has arrived.
        unity(id, func);
        List<String> pieces = UnityPlayer.messages.stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
        // Each piece carries the prefix, two numeric fields (the second is the piece count) and a
        // slice of the JSON body. A first piece ending in |1|2|{"a" gives total 2, and joining it
        // with a second piece holding :1 and a closing brace yields the full object.
        int total = Integer.parseInt(pieces.get(0).substring(prefix.length()).split("\\|")[1]);
        StringBuilder body = new StringBuilder();
        // Only the first total pieces are joined and removed, so a later callback with the same id
        // and func, such as the second onRetryPurchase, stays queued for the next take.
        for (String piece : pieces.subList(0, total)) {
            body.append(piece.substring(prefix.length()).replaceFirst("^\\d+\\|\\d+\\|", ""));
            UnityPlayer.messages.remove(piece);
        }
        // A callback that carries no body yields an empty object instead of a parse error.
        return body.length() == 0 ? new JsonObject() : JsonParser.parseString(body.toString()).getAsJsonObject();
    }

    /**
     * Callbacks not tied to a caller id arrive under main.
     */
    private static JsonObject take(String func) {
        return take("main", func);
    }

    private static String str(JsonObject envelope, String key) {
        return envelope.getAsJsonObject("value").get(key).getAsString();
    }

    private static int code(JsonObject envelope) {
        return envelope.get("result_code").getAsInt();
    }

    /** Buys with OK (the given form) and returns onPurchase's envelope. */
    private JsonObject buy(Runnable form) {
        // The result is set before the call because the test client's default answer is a user
        // cancel, as canceledUnknownRefusedAndTimedOut shows.
        BillingClient.testSetNextPurchaseResult(BillingResponseCode.OK);
        form.run();
        JsonObject bought = take("onPurchase");
        assertEquals(0, code(bought));
        return bought;
    }

    /** Runs the finish and waits for its purchase/finish. */
    private void finish(Runnable form) {
        // The count is taken first so the wait ends only on a new finish post; otherwise an
        // earlier post for another purchase would satisfy it at once.
        int before = sent("purchase/finish").size();
        form.run();
        idleUntil(() -> sent("purchase/finish").size() > before);
    }

    @Test
    public void pricesInappSubsAndCache() {
        guestLogin();
        products();
        // The plain price call returns in-app products only, so vip is left out even though it was
        // asked for.
        facade.getPriceLocalization(new String[]{"gem100", "vip"});
        String inapp = take("onPriceLocalization").toString();
        assertTrue(inapp, inapp.contains("\"productId\":\"gem100\"") && inapp.contains("\"price\":\"$0.99\""));
        assertFalse(inapp, inapp.contains("vip"));
        facade.getPriceLocalizationSubs(new String[]{"vip"}, 5000);
        String subs = take("onPriceLocalization").toString();
        assertTrue(subs, subs.contains("\"productId\":\"vip\"") && subs.contains("\"priceAmountMicros\":4990000"));

        // The cache now holds both lookups: the SUBS filter returns only subscriptions, while all
        // returns both.
        facade.getPriceLocalizationCache(new String[]{"gem100", "vip"}, SUBS, "c");
        String cached = take("c", "onPriceLocalizationCache").toString();
        assertTrue(cached, cached.contains("vip") && !cached.contains("gem100"));
        facade.getPriceLocalizationCache(new String[]{"gem100", "vip"}, "all", "c");
        cached = take("c", "onPriceLocalizationCache").toString();
        assertTrue(cached, cached.contains("vip") && cached.contains("gem100"));
    }

    @Test
    public void purchaseFormsVerifyFinishAndSubscriptionStatus() {
        guestLogin();
        products();
        // The other in-app forms hand on to this one.
        JsonObject inapp = buy(() -> assertTrue(facade.purchase("gem100", true, "user4", "{\"p\":1}", "{\"u\":2}")));
        assertEquals("user4", str(inapp, "userPayload"));
        String verify = sent("purchase/verify").get(0);
        assertTrue(verify, verify.contains("\"productProperty\":\"{\\\"p\\\":1}\"") && verify.contains("\"useContactProfile\":true")
                && verify.contains("\"payId\":\"" + str(inapp, "payId") + "\""));
        // Only a consumed (finished) purchase lets gem100 be bought again.
        finish(() -> facade.finishPurchaseWithToken("Y", str(inapp, "googlePurchaseToken")));
        assertTrue(BillingClient.testOwnedPurchases().isEmpty());
        assertTrue(sent("purchase/finish").get(0).contains("\"signstatus\":\"Y\""));

        // A subscription: verified with its plan, then acknowledged (it stays owned).
        JsonObject bought = buy(() -> assertTrue(facade.purchaseSub("vip", "vip_item", "dev7", 7)));
        assertEquals("vip_item", str(bought, "inappId"));
        assertEquals("dev7", str(bought, "developerPayload"));
        assertEquals("Y", str(bought, "subs_auto_renewing_yn"));
        // Finishing a subscription acknowledges it rather than consuming it, so vip remains in the
        // owned list.
        finish(() -> facade.finishPurchase("Y", "dev7"));
        List<Purchase> owned = BillingClient.testOwnedPurchases();
        assertTrue(owned.size() == 1 && owned.get(0).isAcknowledged());
        assertTrue(sent("purchase/finish").get(0).contains("\"productType\":\"subs\""));

        facade.checkSubscriptionStatus("s", 7);
        assertTrue(take("s", "onCheckSubscriptionStatus").getAsJsonObject("value").get("subscribed").getAsBoolean());
        facade.checkSubscriptionStatus("s", 8);
        assertFalse(take("s", "onCheckSubscriptionStatus").getAsJsonObject("value").get("subscribed").getAsBoolean());
    }

    @Test
    public void retryVerifiesOwnedUnfinishedPurchasesAgain() {
        guestLogin();
        products();
        // Both purchases are verified but left unfinished: the gem is not consumed and the
        // subscription is not acknowledged.
        String payId = str(buy(() -> facade.purchase("gem100")), "payId");
        buy(() -> facade.purchaseSub("vip", "vip_item", null, 7));
        // The game restarts before finishing: the new SDK knows only what Play owns.
        facade.initialize(activity);
        int verifies = sent("purchase/verify").size();

        // A retry emits a start callback, the item count as a plain string, one onRetryPurchase
        // per purchase with gem100 first, an end callback, and last the summary under the caller
        // id.
        facade.retryUnfinishedPurchase("r");
        take("onRetryUnfinishedPurchaseStart");
        assertEquals("2", unity("main", "onUnfinishedPurchaseItemCount"));
        JsonObject first = take("onRetryPurchase");
        assertEquals(0, code(first));
        assertEquals(payId, str(first, "payId"));
        assertEquals(0, code(take("onRetryPurchase")));
        take("onRetryUnfinishedPurchaseEnd");
        assertEquals(2, take("r", "onRetryUnfinishedPurchase").getAsJsonObject("value").getAsJsonArray("purchases").size());
        assertEquals(verifies + 2, sent("purchase/verify").size());

        // Verified again, they can be finished.
        finish(() -> facade.finishPurchase("Y"));
        finish(() -> facade.finishPurchase("Y"));
        List<Purchase> owned = BillingClient.testOwnedPurchases();
        assertTrue(owned.size() == 1 && owned.get(0).isAcknowledged());
        // An acknowledged subscription is finished: nothing is left to retry.
        UnityPlayer.messages.clear();
        facade.retryUnfinishedPurchase("r");
        assertEquals(0, take("r", "onRetryUnfinishedPurchase").getAsJsonObject("value").getAsJsonArray("purchases").size());
        assertEquals("0", unity("main", "onUnfinishedPurchaseItemCount"));
    }

    @Test
    public void purchaseWithoutLoginReturnsFalseAndStartsNothing() {
        // Products exist and the next result is OK, so only the missing login can stop the
        // purchase.
        products();
        BillingClient.testSetNextPurchaseResult(BillingResponseCode.OK);
        assertFalse(facade.purchase("gem100"));
        // Idling the main looper runs any queued work before the checks that nothing was bought or
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingClient.testOwnedPurchases().isEmpty());
        assertFalse(UnityPlayer.messages.toString(), UnityPlayer.messages.toString().contains("Purchase"));
    }

    @Test
    public void canceledUnknownRefusedAndTimedOut() {
        guestLogin();
        products();
        // Play's default answer: the user pays nothing.
        facade.purchase("gem100", "u1");
        JsonObject failed = take("onPurchaseFail");
        assertEquals(BillingResponseCode.USER_CANCELED, code(failed));
        assertTrue(failed.getAsJsonObject("value").get("isCanceled").getAsBoolean());
        assertEquals("u1", str(failed, "userPayload"));

        // An unregistered product id fails with ITEM_UNAVAILABLE and never reaches server
        // verification.
        facade.purchase("nothing");
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, code(take("onPurchaseFail")));
        assertTrue(sent("purchase/verify").isEmpty());

        // The server does not accept the purchase: it is not finished, it stays owned for a retry.
        server.answer("purchase/verify", req -> JsonParser.parseString("{\"result\":false}").getAsJsonObject());
        BillingClient.testSetNextPurchaseResult(BillingResponseCode.OK);
        facade.purchase("gem100");
        failed = take("onPurchaseFail");
        assertEquals(900, code(failed));
        assertFalse(failed.getAsJsonObject("value").get("isCanceled").getAsBoolean());
        // A finish call at this point does not consume the purchase: after idling, one purchase is
        // still owned.
        facade.finishPurchase("Y");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BillingClient.testOwnedPurchases().size());

        // Play answers after the timeout: the fail comes first, the late prices still fill the cache.
        BillingClient.testSetDelay(5000);
        facade.getPriceLocalization(new String[]{"gem100"}, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(911, code(take("onPriceLocalizationFail")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        facade.getPriceLocalizationCache(new String[]{"gem100"}, INAPP, "c");
        assertEquals("gem100", take("c", "onPriceLocalizationCache").getAsJsonObject("value")
                .getAsJsonArray("products").get(0).getAsJsonObject().get("productId").getAsString());
        assertFalse(UnityPlayer.messages.toString().contains("main|onPriceLocalization|"));
    }
}
