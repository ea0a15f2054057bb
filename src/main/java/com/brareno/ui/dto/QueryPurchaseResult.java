/*
 * Immutable holder pairing a Play Billing BillingResult with the Purchase list from the same
 * query, so both travel together; the list reference is stored as given, not copied.
 */
package com.brareno.ui.dto;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class QueryPurchaseResult {
    private final List<Purchase> purchasesList;

    private final BillingResult billingResult;

    public QueryPurchaseResult(List<Purchase> purchasesList, BillingResult billingResult) {
        this.purchasesList = purchasesList;
        this.billingResult = billingResult;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<Purchase> getPurchasesList() {
        return purchasesList;
    }
}
