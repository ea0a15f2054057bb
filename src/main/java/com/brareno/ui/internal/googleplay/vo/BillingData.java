/*
 * Mutable value holder that carries the inputs of one Google Play billing flow, a BillingClient
 * together with product ids, a purchase token, payload strings and an account string, from the
 * code that collects them to the code that uses them. Each field has one plain setter and one
 * plain getter with no validation, so every String and the client stay null until set.
 */
package com.brareno.ui.internal.googleplay.vo;

import com.android.billingclient.api.BillingClient;

public class BillingData {
    /**
     * Held by reference only; this holder neither creates nor ends the client's connection.
     */
    private BillingClient billingClient;
    private String oldInAppId;
    private String storeInAppId;
    private String userTid;
    private String userPayload;
    private String payid;
    /**
     * A primitive, so unlike the other fields it reads as 0 rather than null when it was never
     * set.
     */
    private int priceRatio;
    private String tid;
    private String obfuscatedAccountId;
    private String developerPayload;
    /**
     * A free string; nothing here checks it against the BillingClient product type constants.
     */
    private String itemType;
    private String oldPurchaseToken;

    public void setBillingClient(BillingClient billingClient){ this.billingClient = billingClient; }
    public void setOldInAppId(String oldInAppId){ this.oldInAppId = oldInAppId; }
    public void setStoreInAppId(String storeInAppId){ this.storeInAppId = storeInAppId; }
    public void setUserTid(String userTid){ this.userTid = userTid; }
    public void setUserPayload(String userPayload){ this.userPayload = userPayload; }
    public void setPayid(String payid){ this.payid = payid; }
    public void setPriceRatio(int priceRatio){ this.priceRatio = priceRatio; }
    public void setTid(String tid){ this.tid = tid; }
    public void setObfuscatedAccountId(String obfuscatedAccountId){ this.obfuscatedAccountId = obfuscatedAccountId; }
    public void setDeveloperPayload(String developerPayload){ this.developerPayload = developerPayload; }
    public void setItemType(String itemType){ this.itemType = itemType; }
    public void setOldPurchaseToken(String oldPurchaseToken){ this.oldPurchaseToken = oldPurchaseToken; }

    public BillingClient getBillingClient(){ return billingClient; }
    public String getOldInAppId() { return oldInAppId; }
    public String getStoreInAppId() {
        return storeInAppId;
    }
    public String getUserTid() {
        return userTid;
    }
    public String getUserPayload() {
        return userPayload;
    }
    public String getPayid() {
        return payid;
    }
    public int getPriceRatio() {
        return priceRatio;
    }
    public String getTid() {
        return tid;
    }
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
    public String getDeveloperPayload() {
        return developerPayload;
    }
    public String getItemType() {
        return itemType;
    }
    public String getOldPurchaseToken() {
        return oldPurchaseToken;
    }
}
