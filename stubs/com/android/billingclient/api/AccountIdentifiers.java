// Stand-in for Google Play Billing (com.android.billingclient.api): AccountIdentifiers of a Purchase.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /** The id given to BillingFlowParams.Builder.setObfuscatedAccountId when the purchase was made. */
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
