/*
 * Serializable, mutable purchase record whose product type is stored as a string, with two methods
 * that convert it to and from the ProductType enum. Most fields have setters. result, isEffected,
 * isCanceled and wrongMember have only getters, so they keep their defaults (false or 0) unless
 * code in this package assigns them directly.
 */
package com.brareno.core.model.purchase;

import java.io.Serializable;

public class IAPResult implements Serializable {

	String orderId;

	String productId;
	/**
	 * Holds the raw type string. "subs" marks a subscription, and the enum setter writes only
	 * "subs" or "inapp".
	 */
	String productType;
	String payId;
	String userPayload;
	String developerPayload;
	String inappId;

	String purchaseToken;
	boolean isCanceled;
	
	String purchaseId;

	String googlePurchaseToken;
	long time;

	boolean result;

	boolean isEffected;

	String subs_auto_renewing_yn;
	String subs_start_datetime;
	String subs_expire_datetime;
	long wrongMember;

	public String getDeveloperPayload(){
		return developerPayload;
	}
	public String getGooglePurchaseToken(){
		return googlePurchaseToken;
	}
	public String getInappId() {return inappId;};
	public boolean getIsEffected(){
		return isEffected;
	}
	public String getOrderId(){
		return orderId;
	}
	public String getPayId(){
		return payId;
	}
	public String getProductId(){
		return productId;
	}
	public String getProductType(){
		return productType;
	}
	public String getPurchaseId(){ return purchaseId; }
	public String getPurchaseToken(){
		return purchaseToken;
	}
	public boolean getResult(){
		return result;
	}
	public String getSubs_auto_renewing_yn(){
		return subs_auto_renewing_yn;
	}
	public String getSubs_expire_datetime(){
		return subs_expire_datetime;
	}
	public String getSubs_start_datetime(){
		return subs_start_datetime;
	}
	public long getTime(){
		return time;
	}
	public String getUserPayload(){
		return userPayload;
	}
	/**
	 * Uses the is-prefix form, unlike the other boolean getters in this class.
	 */
	public boolean isCanceled () {return isCanceled;}

	public long getWrongMember(){
		return wrongMember;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}
	public void setGooglePurchaseToken(String googlePurchaseToken) {
		this.googlePurchaseToken = googlePurchaseToken;
	}
	public void setInappId(String inappId) {this.inappId = inappId;};
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setPayId(String payId) {
		this.payId = payId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	/**
	 * Stores the string exactly as given, with no check against "subs" or "inapp", so any value,
	 * including null, is accepted.
	 */
	public void setProductType(String productType) {
		this.productType = productType;
	}
	/**
	 * Maps SUBSCRIPTION to "subs" and every other value, null included, to "inapp"; for example,
	 * CONSUMABLE becomes "inapp".
	 */
	public void setProductType(ProductType productType) {
		if (productType == ProductType.SUBSCRIPTION)
			this.productType = "subs";
		else
			this.productType = "inapp";
	}
	public void setPurchaseId(String purchaseId) { this.purchaseId = purchaseId; }
	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}
	public void setSubs_auto_renewing_yn(String subs_auto_renewing_yn) {
		this.subs_auto_renewing_yn = subs_auto_renewing_yn;
	}
	public void setSubs_expire_datetime(String subs_expire_datetime) {
		this.subs_expire_datetime = subs_expire_datetime;
	}
	public void setSubs_start_datetime(String subs_start_datetime) {
		this.subs_start_datetime = subs_start_datetime;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setUserPayload(String userPayload) {
		this.userPayload = userPayload;
	}

	/**
	 * Only an exact, case-sensitive "subs" yields SUBSCRIPTION. "inapp", "SUBS", null or any other
	 * string yields CONSUMABLE, so any non-subscription enum passed to the setter reads back as
	 * CONSUMABLE.
	 */
	public ProductType getProductTypeEnum() {
		if ("subs".equals(productType))
			return ProductType.SUBSCRIPTION;
		else return ProductType.CONSUMABLE;
	}

	@Override
	public String toString() {
		return "GoogleIAPResult{" +
				"orderId='" + orderId + '\'' +
				", productId='" + productId + '\'' +
				", productType='" + productType + '\'' +
				", payId='" + payId + '\'' +
				", developerPayload='" + developerPayload + '\'' +
				", userPayload='" + userPayload + '\'' +
				", purchaseToken='" + purchaseToken + '\'' +
				", productId='" + purchaseId + '\'' +
				", googlePurchaseToken='" + googlePurchaseToken + '\'' +
				", googlePurchaseToken='" + googlePurchaseToken + '\'' +
				", googlePurchaseToken='" + googlePurchaseToken + '\'' +
				", googlePurchaseToken='" + googlePurchaseToken + '\'' +
				", time=" + time +
				", result=" + result +
				", isEffected=" + isEffected +
				", isCanceled=" + isCanceled +
				'}';
	}
}
