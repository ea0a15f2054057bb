// Stand-in for Google Play Billing (com.android.billingclient.api): BillingClient, the connection to the store.
// Only the members the SDK calls, with Play Billing's names and types.
//
// It answers as the store does for a user who pays nothing: no product is known, nothing is owned, and a launched
// purchase ends USER_CANCELED. Every answer is posted on the main looper.
//
// Test hook (not part of Play Billing). Only a test's own call changes the answers; the state is static, shared by
// every client, so a test calls testReset() when it is done:
//   testAddProduct(productType, productId, title, formattedPrice, priceAmountMicros, priceCurrencyCode)
//       the store knows this product (ProductType.INAPP or SUBS).
//   testSetNextPurchaseResult(responseCode)
//       the next launchBillingFlow ends with this code, then USER_CANCELED again. OK buys the product: a Purchase,
//       not acknowledged, owned until it is consumed. A product already owned ends ITEM_ALREADY_OWNED.
//   testSetDelay(millis)   every answer is posted this much later (0 by default), e.g. to pass a timeout.
//   testOwnedPurchases()   the purchases owned now.
//   testReset()            back to the default above.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The stand-in signs nothing; every purchase carries this signature. */
    private static final String SIGNATURE = "stand-in-signature";

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextPurchaseResult = BillingResponseCode.USER_CANCELED;
    private static long delay;
    private static int orders;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /** Answers the products the store knows, of the type asked; the others are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** Answers OK when the flow starts; the purchase's end comes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        final int code;
        Purchase purchase = null;
        if (find(details.getProductId()) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else {
            code = nextPurchaseResult;
            if (code == BillingResponseCode.OK) {
                purchase = buy(details, params.obfuscatedAccountId);
            }
        }
        nextPurchaseResult = BillingResponseCode.USER_CANCELED;
        final List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        post(() -> listener.onPurchasesUpdated(result(code, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    /** The owned purchases of the type asked, consumed ones excluded. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (products.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The purchase is no longer owned, so the product can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult answer;
        Purchase purchase = findToken(params.purchaseToken);
        if (purchase == null) {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            owned.remove(purchase);
            answer = result(BillingResponseCode.OK, "");
        }
        post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }

    /** The purchase stays owned and is acknowledged from now on. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final BillingResult answer;
        Purchase purchase = findToken(params.purchaseToken);
        if (purchase == null) {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson());
                json.put("acknowledged", true);
                owned.set(owned.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = result(BillingResponseCode.OK, "");
        }
        post(() -> ackListener.onAcknowledgePurchaseResponse(answer));
    }

    // ---- test hook (see the top of this file) ----

    public static void testAddProduct(String productType, String productId, String title, String formattedPrice,
            long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, productType, title, formattedPrice, priceAmountMicros,
                priceCurrencyCode));
    }

    public static void testSetNextPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    public static void testSetDelay(long millis) {
        delay = millis;
    }

    public static List<Purchase> testOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static void testReset() {
        products.clear();
        owned.clear();
        nextPurchaseResult = BillingResponseCode.USER_CANCELED;
        delay = 0;
    }

    // ---- inside the stand-in ----

    private Purchase buy(ProductDetails details, String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.3300-0000-0000-%05d", ++orders));
            json.put("packageName", context.getPackageName());
            json.put("productId", details.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", obfuscatedAccountId);
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), SIGNATURE);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owned purchase of this product, or null. */
    private static Purchase find(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().get(0).equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** The owned purchase with this token, or null. */
    private static Purchase findToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delay);
    }
}
