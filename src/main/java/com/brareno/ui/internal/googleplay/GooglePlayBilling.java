package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.core.model.purchase.ProductType;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.dto.QueryPurchaseResult;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.googleplay.vo.BillingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Google Play Billing behind PP's purchase methods (PPImpl hands each one on unchanged).
 *
 * <p>A purchase: connect -> product details -> launchBillingFlow -> PurchasesUpdatedListener -> "purchase/verify"
 * -> delegate onPurchase or onPurchaseFail. A verified purchase then waits for finishPurchase*, which consumes it
 * (in-app) or acknowledges it (subscription) and posts "purchase/finish".
 *
 * <p>Answers use JSONManager.composeDelegateMsg's envelope. A purchase's value is its IAPResult; prices are
 * {"products":[{productId, productType, title, price, priceAmountMicros, priceCurrencyCode}, ...]}. A failure's
 * result_code is Play's BillingResponseCode (USER_CANCELED 1, with isCanceled true; ITEM_UNAVAILABLE 4 for a product
 * Play does not know), a server error's own code, JSONManager's 911 for a timeout or RESULT_NOT_VERIFIED.
 *
 * <p>Every step runs on the main looper: the public methods post there, and Play and PPCore answer there.
 */
public class GooglePlayBilling {
    private static final String TAG = "pplus_billing";

    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;

    /** The server answered the verification with result false: the SDK's default error. */
    private static final int RESULT_NOT_VERIFIED = 900;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BillingClient billingClient;

    /** Steps waiting for startConnection's answer. */
    private final List<Consumer<BillingResult>> connecting = new ArrayList<>();

    /** Prices fetched by getPriceLocalization, by product id, read by getPriceLocalizationCache from any thread. */
    private final Map<String, Map<String, Object>> prices = new ConcurrentHashMap<>();

    /** Verified purchases waiting for finishPurchase*, by Play's purchase token, oldest first. */
    private final Map<String, IAPResult> unfinished = new LinkedHashMap<>();

    /** The step after the launched purchase's end; null when no purchase is in flight. */
    private PurchasesUpdatedListener purchasing;

    public GooglePlayBilling(Context appContext) {
        billingClient = BillingClient.newBuilder(appContext)
                .setListener((billingResult, purchases) -> {
                    PurchasesUpdatedListener listener = purchasing;
                    purchasing = null;
                    if (listener == null) {
                        // Not started here: retryUnfinishedPurchase finds it among the owned purchases.
                        PPLog.d(TAG, "purchase update without a purchase in flight: " + billingResult.getResponseCode());
                        return;
                    }
                    listener.onPurchasesUpdated(billingResult, purchases);
                })
                .enablePendingPurchases()
                .build();
    }

    public void getPriceLocalization(Activity activity, String[] products, boolean subs) {
        getPriceLocalization(activity, products, 0, subs);
    }

    /**
     * Answers onPriceLocalization with the products Play knows, or onPriceLocalizationFail. When timeoutMillis is
     * above 0 and passes first, the fail is a TimeoutException (911); prices that arrive later are still cached.
     */
    public void getPriceLocalization(Activity activity, final String[] products, final long timeoutMillis, final boolean subs) {
        handler.post(() -> {
            final AtomicBoolean answered = new AtomicBoolean(false);
            final Runnable timeout = () -> {
                if (answered.compareAndSet(false, true)) {
                    String msg = JSONManager.composeDelegateMsg(new TimeoutException(), null);
                    notifyDelegate(delegate -> delegate.onPriceLocalizationFail(msg));
                }
            };
            if (timeoutMillis > 0) {
                handler.postDelayed(timeout, timeoutMillis);
            }
            queryProducts(subs ? SUBS : INAPP, products, (billingResult, details) -> {
                handler.removeCallbacks(timeout);
                List<Map<String, Object>> found = new ArrayList<>();
                for (ProductDetails product : details) {
                    Map<String, Object> price = priceOf(product);
                    prices.put(product.getProductId(), price);
                    found.add(price);
                }
                if (!answered.compareAndSet(false, true)) {
                    return;
                }
                if (found.isEmpty()) {
                    String msg = JSONManager.composeDelegateMsg(failure(notFound(billingResult)), null);
                    notifyDelegate(delegate -> delegate.onPriceLocalizationFail(msg));
                } else {
                    String msg = JSONManager.composeDelegateMsg(0, productsValue(found));
                    notifyDelegate(delegate -> delegate.onPriceLocalization(msg));
                }
            });
        });
    }

    /**
     * Answers at once from the prices getPriceLocalization fetched before, in getPriceLocalization's form. option
     * "inapp" or "subs" keeps only prices of that type; any other option keeps all. None cached: onError with
     * ITEM_UNAVAILABLE.
     */
    public void getPriceLocalizationCache(PPCallback callback, String[] products, String option) {
        boolean anyType = !INAPP.equals(option) && !SUBS.equals(option);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String productId : products == null ? new String[0] : products) {
            Map<String, Object> price = prices.get(productId);
            if (price != null && (anyType || option.equals(price.get("productType")))) {
                found.add(price);
            }
        }
        if (found.isEmpty()) {
            callback.onError(JSONManager.composeDelegateMsg(new ApiFailException(BillingResponseCode.ITEM_UNAVAILABLE, "no cached price"), null));
        } else {
            callback.onSuccess(JSONManager.composeDelegateMsg(0, productsValue(found)));
        }
    }

    public void purchase(Activity activity, String productId) {
        purchase(activity, productId, false, null, null, null);
    }

    public void purchase(Activity activity, String productId, boolean useContactProfile) {
        purchase(activity, productId, useContactProfile, null, null, null);
    }

    public void purchase(Activity activity, String productId, String userPayload) {
        purchase(activity, productId, false, userPayload, null, null);
    }

    /**
     * Buys an in-app product. userPayload comes back in the IAPResult; useContactProfile and the two JSON
     * properties go to the server with the verification.
     */
    public void purchase(Activity activity, String productId, boolean useContactProfile, String userPayload, String jsonProductProperty, String jsonUserProperty) {
        BillingData data = newBillingData(productId, INAPP);
        data.setUserPayload(userPayload);
        JsonObject extra = new JsonObject();
        extra.addProperty("useContactProfile", useContactProfile);
        extra.addProperty("productProperty", jsonProductProperty);
        extra.addProperty("userProperty", jsonUserProperty);
        startPurchase(activity, data, productId, extra);
    }

    /**
     * Buys a subscription through the first offer Play lists for it. virtualItemId is the game's item id (the
     * IAPResult's inappId), payload the developer payload; planId goes to the server with the verification.
     */
    public void purchaseSub(Activity activity, String productId, String virtualItemId, String payload, int planId) {
        BillingData data = newBillingData(productId, SUBS);
        data.setDeveloperPayload(payload);
        JsonObject extra = new JsonObject();
        extra.addProperty("planId", planId);
        startPurchase(activity, data, virtualItemId, extra);
    }

    /** Finishes the last verified purchase not finished yet. signstatus goes to the server as given. */
    public void finishPurchase(final String signstatus) {
        handler.post(() -> finish(signstatus, lastUnfinished(null)));
    }

    /** Finishes the last verified purchase whose developer or user payload is payload. */
    public void finishPurchase(final String signstatus, final String payload) {
        handler.post(() -> finish(signstatus, lastUnfinished(payload)));
    }

    /**
     * Finishes the verified purchase with this Play purchase token. A token not verified in this run is taken
     * as a subscription's and acknowledged.
     */
    public void finishPurchaseToken(final String signstatus, final String subsToken) {
        handler.post(() -> {
            IAPResult iap = unfinished.get(subsToken);
            if (iap == null) {
                iap = new IAPResult();
                iap.setProductType(ProductType.SUBSCRIPTION);
                iap.setPurchaseToken(subsToken);
                iap.setGooglePurchaseToken(subsToken);
            }
            finish(signstatus, iap);
        });
    }

    /**
     * Verifies again every owned purchase not finished: in-app purchases not consumed and subscriptions not
     * acknowledged. The delegate hears onRetryUnfinishedPurchaseStart, onUnfinishedPurchaseItemCount, one
     * onRetryPurchase per purchase (its IAPResult, with the verification's result code) and
     * onRetryUnfinishedPurchaseEnd; then callback gets {"purchases":[the verified IAPResults]}, or onError when Play
     * could not be asked.
     */
    public void retryUnfinishedPurchase(final PPCallback callback) {
        handler.post(() -> {
            notifyDelegate(PPDelegate::onRetryUnfinishedPurchaseStart);
            queryOwned(INAPP, inapp -> queryOwned(SUBS, subs -> {
                BillingResult failed = isOk(inapp.getBillingResult()) ? subs.getBillingResult() : inapp.getBillingResult();
                if (!isOk(failed)) {
                    endRetry(callback, failure(failed), null);
                    return;
                }
                Map<Purchase, BillingData> todo = new LinkedHashMap<>();
                for (Purchase purchase : inapp.getPurchasesList()) {
                    todo.put(purchase, ownedBillingData(purchase, INAPP));
                }
                for (Purchase purchase : subs.getPurchasesList()) {
                    if (!purchase.isAcknowledged()) {
                        todo.put(purchase, ownedBillingData(purchase, SUBS));
                    }
                }
                final long count = todo.size();
                notifyDelegate(delegate -> delegate.onUnfinishedPurchaseItemCount(count));
                retryNext(todo.entrySet().iterator(), new ArrayList<>(), callback);
            }));
        });
    }

    /** Asks the server for the subscription's state; callback gets the server's whole answer. */
    public void checkSubscription(PPCallback callback, int subsCode) {
        JsonObject body = new JsonObject();
        body.addProperty("subs_code", subsCode);
        PPCore.getInstance().api("purchase/subscription", body, true, callback);
    }

    /** A new request: Play keeps its payId as the obfuscated account id, so a retry finds the payId again. */
    private static BillingData newBillingData(String productId, String itemType) {
        String payId = UUID.randomUUID().toString().replace("-", "");
        BillingData data = new BillingData();
        data.setStoreInAppId(productId);
        data.setItemType(itemType);
        data.setPayid(payId);
        data.setObfuscatedAccountId(payId);
        return data;
    }

    /** What is known again of an owned purchase: its product, type and payId, not the payloads. */
    private static BillingData ownedBillingData(Purchase purchase, String itemType) {
        BillingData data = new BillingData();
        data.setStoreInAppId(purchase.getProducts().get(0));
        data.setItemType(itemType);
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        if (identifiers != null) {
            data.setPayid(identifiers.getObfuscatedAccountId());
            data.setObfuscatedAccountId(identifiers.getObfuscatedAccountId());
        }
        return data;
    }

    private void startPurchase(final Activity activity, final BillingData data, final String inappId, final JsonObject extra) {
        handler.post(() -> {
            if (purchasing != null) {
                failPurchase(data, inappId, billingResult(BillingResponseCode.DEVELOPER_ERROR, "another purchase is in progress"));
                return;
            }
            purchasing = (billingResult, purchases) -> onPurchasesUpdated(data, inappId, extra, billingResult, purchases);
            queryProducts(data.getItemType(), new String[]{data.getStoreInAppId()}, (billingResult, details) -> {
                if (details.isEmpty()) {
                    purchasing = null;
                    failPurchase(data, inappId, notFound(billingResult));
                    return;
                }
                ProductDetails product = details.get(0);
                BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product);
                List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
                if (offers != null && !offers.isEmpty()) {
                    productParams.setOfferToken(offers.get(0).getOfferToken());
                }
                BillingResult launched = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                        .setObfuscatedAccountId(data.getObfuscatedAccountId())
                        .build());
                if (!isOk(launched)) {
                    purchasing = null;
                    failPurchase(data, inappId, launched);
                }
            });
        });
    }

    private void onPurchasesUpdated(BillingData data, String inappId, JsonObject extra, BillingResult billingResult, List<Purchase> purchases) {
        if (!isOk(billingResult) || purchases == null || purchases.isEmpty()) {
            failPurchase(data, inappId, isOk(billingResult) ? billingResult(BillingResponseCode.ERROR, "no purchase in the answer") : billingResult);
            return;
        }
        for (Purchase purchase : purchases) {
            verify(data, inappId, extra, purchase, (error, iap) -> {
                String msg = message(error, iap);
                if (error == null) {
                    notifyDelegate(delegate -> delegate.onPurchase(msg));
                } else {
                    notifyDelegate(delegate -> delegate.onPurchaseFail(msg));
                }
            });
        }
    }

    private void failPurchase(BillingData data, String inappId, BillingResult billingResult) {
        IAPResult iap = requestResult(data, inappId, billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED);
        String msg = JSONManager.composeDelegateMsg(failure(billingResult), toValue(iap));
        notifyDelegate(delegate -> delegate.onPurchaseFail(msg));
    }

    /**
     * Posts "purchase/verify": the GoogleIAPRequest2 of the request, with the store's product id, the user payload,
     * Play's purchase token, signature and purchase JSON (purchaseData), and extra. A purchase the server accepts
     * waits in unfinished for finishPurchase*.
     */
    private void verify(final BillingData data, final String inappId, JsonObject extra, final Purchase purchase, final BiConsumer<Throwable, IAPResult> listener) {
        GoogleIAPRequest2 request = new GoogleIAPRequest2(inappId, data.getDeveloperPayload(), data.getItemType(), data.getPayid(), data.getObfuscatedAccountId());
        JsonObject body = PPGsonManager.getInstance().toJsonTree(request).getAsJsonObject();
        body.addProperty("productId", data.getStoreInAppId());
        body.addProperty("userPayload", data.getUserPayload());
        body.addProperty("purchaseToken", purchase.getPurchaseToken());
        body.addProperty("signature", purchase.getSignature());
        body.addProperty("purchaseData", purchase.getOriginalJson());
        if (extra != null) {
            for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        PPCore.getInstance().api("purchase/verify", body, true, GoogleIAPResult.class, new ApiCallbackAdapter<GoogleIAPResult>() {
            @Override
            public void onSuccess(GoogleIAPResult verified) {
                IAPResult iap = purchaseResult(verified, data, inappId, purchase);
                if (verified == null || !verified.getResult()) {
                    listener.accept(new ApiFailException(RESULT_NOT_VERIFIED, "purchase not verified"), iap);
                    return;
                }
                // A retry's IAPResult no longer knows the payloads: one already waiting stays as it is.
                unfinished.putIfAbsent(purchase.getPurchaseToken(), iap);
                listener.accept(null, iap);
            }

            @Override
            public void onError(Throwable throwable) {
                PPLog.e("purchase/verify fail: " + throwable.getMessage(), throwable);
                listener.accept(throwable, purchaseResult(null, data, inappId, purchase));
            }
        });
    }

    /** The IAPResult of a request that ended before a purchase was made. */
    private static IAPResult requestResult(BillingData data, String inappId, boolean canceled) {
        // isCanceled has no setter: Gson fills it, as it fills the other IAPResult fields from the server's answer.
        IAPResult iap = canceled ? PPGsonManager.getInstance().fromJson("{\"isCanceled\":true}", IAPResult.class) : new IAPResult();
        iap.setProductId(data.getStoreInAppId());
        iap.setProductType(data.getItemType());
        iap.setInappId(inappId);
        iap.setPayId(data.getPayid());
        iap.setUserPayload(data.getUserPayload());
        iap.setDeveloperPayload(data.getDeveloperPayload());
        return iap;
    }

    /** The IAPResult of a purchase: the server's answer read into it, or, without one, what Play told. */
    private static IAPResult purchaseResult(GoogleIAPResult verified, BillingData data, String inappId, Purchase purchase) {
        IAPResult iap;
        if (verified != null) {
            // The two classes share their field names; result, isEffected and wrongMember have no setter.
            Gson gson = PPGsonManager.getInstance();
            iap = gson.fromJson(gson.toJson(verified), IAPResult.class);
            iap.setInappId(inappId);
            iap.setProductType(data.getItemType());
        } else {
            iap = requestResult(data, inappId, false);
            iap.setOrderId(purchase.getOrderId());
            iap.setPurchaseToken(purchase.getPurchaseToken());
            iap.setTime(purchase.getPurchaseTime());
        }
        iap.setGooglePurchaseToken(purchase.getPurchaseToken());
        return iap;
    }

    /** The last verified purchase not finished whose payload is payload (any, for null); null if none. */
    private IAPResult lastUnfinished(String payload) {
        IAPResult last = null;
        for (IAPResult iap : unfinished.values()) {
            if (payload == null || payload.equals(iap.getDeveloperPayload()) || payload.equals(iap.getUserPayload())) {
                last = iap;
            }
        }
        return last;
    }

    private void finish(final String signstatus, final IAPResult iap) {
        if (iap == null) {
            PPLog.d(TAG, "finishPurchase: no verified purchase to finish");
            return;
        }
        final String token = iap.getGooglePurchaseToken();
        connect(connected -> {
            if (!isOk(connected)) {
                finished(signstatus, iap, connected);
            } else if (iap.getProductTypeEnum() == ProductType.SUBSCRIPTION) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                        billingResult -> finished(signstatus, iap, billingResult));
            } else {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                        (billingResult, purchaseToken) -> finished(signstatus, iap, billingResult));
            }
        });
    }

    /** A purchase Play finished is told to the server; one it did not finish stays unfinished, for a retry. */
    private void finished(String signstatus, IAPResult iap, BillingResult billingResult) {
        if (!isOk(billingResult)) {
            PPLog.e(TAG, "finishPurchase fail: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        unfinished.remove(iap.getGooglePurchaseToken());
        JsonObject body = new JsonObject();
        body.addProperty("signstatus", signstatus);
        body.addProperty("payId", iap.getPayId());
        body.addProperty("orderId", iap.getOrderId());
        body.addProperty("productId", iap.getProductId());
        body.addProperty("productType", iap.getProductType());
        body.addProperty("purchaseToken", iap.getGooglePurchaseToken());
        PPCore.getInstance().api("purchase/finish", body, true, String.class, new ApiCallbackAdapter<String>() {
            @Override
            public void onError(Throwable throwable) {
                PPLog.e("purchase/finish fail: " + throwable.getMessage(), throwable);
            }
        });
    }

    private void retryNext(final Iterator<Map.Entry<Purchase, BillingData>> todo, final List<Map<String, Object>> verified, final PPCallback callback) {
        if (!todo.hasNext()) {
            endRetry(callback, null, verified);
            return;
        }
        Map.Entry<Purchase, BillingData> next = todo.next();
        BillingData data = next.getValue();
        verify(data, data.getStoreInAppId(), null, next.getKey(), (error, iap) -> {
            String msg = message(error, iap);
            notifyDelegate(delegate -> delegate.onRetryPurchase(msg));
            if (error == null) {
                verified.add(toValue(iap));
            }
            retryNext(todo, verified, callback);
        });
    }

    private void endRetry(PPCallback callback, Throwable error, List<Map<String, Object>> verified) {
        notifyDelegate(PPDelegate::onRetryUnfinishedPurchaseEnd);
        if (error != null) {
            callback.onError(JSONManager.composeDelegateMsg(error, null));
            return;
        }
        Map<String, Object> value = Util.newMap();
        value.put("purchases", verified);
        callback.onSuccess(JSONManager.composeDelegateMsg(0, value));
    }

    /** Runs step once the client is connected, with OK, or with the failure of the connection. */
    private void connect(Consumer<BillingResult> step) {
        if (billingClient.isReady()) {
            step.accept(billingResult(BillingResponseCode.OK, ""));
            return;
        }
        connecting.add(step);
        if (connecting.size() > 1) {
            // A connection is already on its way.
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<Consumer<BillingResult>> waiting = new ArrayList<>(connecting);
                connecting.clear();
                for (Consumer<BillingResult> waitingStep : waiting) {
                    waitingStep.accept(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next step connects again, as isReady is false now.
                PPLog.d(TAG, "billing service disconnected");
            }
        });
    }

    private void queryProducts(final String productType, final String[] products, final ProductDetailsResponseListener listener) {
        if (products == null || products.length == 0) {
            listener.onProductDetailsResponse(billingResult(BillingResponseCode.DEVELOPER_ERROR, "no product asked"), new ArrayList<>());
            return;
        }
        connect(connected -> {
            if (!isOk(connected)) {
                listener.onProductDetailsResponse(connected, new ArrayList<>());
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : products) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
            }
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), listener);
        });
    }

    private void queryOwned(final String productType, final Consumer<QueryPurchaseResult> listener) {
        connect(connected -> {
            if (!isOk(connected)) {
                listener.accept(new QueryPurchaseResult(new ArrayList<>(), connected));
                return;
            }
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                    (billingResult, purchases) -> listener.accept(new QueryPurchaseResult(purchases, billingResult)));
        });
    }

    private static boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    private static BillingResult billingResult(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** A query that answered OK but found nothing: ITEM_UNAVAILABLE. */
    private static BillingResult notFound(BillingResult billingResult) {
        return isOk(billingResult) ? billingResult(BillingResponseCode.ITEM_UNAVAILABLE, "product not found") : billingResult;
    }

    /** Play's answer as the failure composeDelegateMsg reads: its response code and debug message. */
    private static ApiFailException failure(BillingResult billingResult) {
        return new ApiFailException(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    private static Map<String, Object> priceOf(ProductDetails product) {
        Map<String, Object> price = Util.newMap();
        price.put("productId", product.getProductId());
        price.put("productType", product.getProductType());
        price.put("title", product.getTitle());
        ProductDetails.OneTimePurchaseOfferDetails oneTime = product.getOneTimePurchaseOfferDetails();
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (oneTime != null) {
            price.put("price", oneTime.getFormattedPrice());
            price.put("priceAmountMicros", oneTime.getPriceAmountMicros());
            price.put("priceCurrencyCode", oneTime.getPriceCurrencyCode());
        } else if (offers != null && !offers.isEmpty()) {
            // The offer purchaseSub buys; its last phase is the recurring price.
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
            price.put("price", phase.getFormattedPrice());
            price.put("priceAmountMicros", phase.getPriceAmountMicros());
            price.put("priceCurrencyCode", phase.getPriceCurrencyCode());
        }
        return price;
    }

    private static Map<String, Object> productsValue(List<Map<String, Object>> products) {
        Map<String, Object> value = Util.newMap();
        value.put("products", products);
        return value;
    }

    /** The IAPResult's fields (Gson's names, null ones left out) as a composeDelegateMsg value. */
    private static Map<String, Object> toValue(IAPResult iap) {
        Map<String, Object> value = Util.newMap();
        for (Map.Entry<String, JsonElement> entry : PPGsonManager.getInstance().toJsonTree(iap).getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive field = entry.getValue().getAsJsonPrimitive();
            Object fieldValue;
            if (field.isBoolean()) {
                fieldValue = field.getAsBoolean();
            } else if (field.isNumber()) {
                fieldValue = field.getAsNumber();
            } else {
                fieldValue = field.getAsString();
            }
            value.put(entry.getKey(), fieldValue);
        }
        return value;
    }

    private static String message(Throwable error, IAPResult iap) {
        return error == null ? JSONManager.composeDelegateMsg(0, toValue(iap)) : JSONManager.composeDelegateMsg(error, toValue(iap));
    }

    private static void notifyDelegate(Consumer<PPDelegate> call) {
        PPImpl pp = PPImpl.getInstanceIfValid();
        PPDelegate delegate = pp == null ? null : pp.getDelegate();
        if (delegate == null) {
            PPLog.e(TAG, "no delegate to answer");
            return;
        }
        call.accept(delegate);
    }
}
