/*
 * Read-only record of one Google purchase outcome: order and product identifiers, tokens, timing,
 * status flags and subscription dates. No constructor or setters are declared, so only code in
 * this package can assign the package-access fields directly, and callers read them through the
 * getters.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPResult {
	
	String orderId;

	String productId;
	String productType;
	String payId;
	String userPayload;

	String developerPayload;

	String purchaseToken;

	String googlePurchaseToken;
	
		
	long time;

	boolean result;

	boolean isEffected;

	/**
	 * The subscription auto-renew flag and the start and expire times are kept as raw strings and
	 * are never parsed here.
	 */
	String subs_auto_renewing_yn;
	String subs_start_datetime;
	String subs_expire_datetime;
	long wrongMember;

	boolean isForceReceipt;

	boolean isTokenFinish;

	public String getDeveloperPayload(){
		return developerPayload;
	}

	/**
	 * Boolean getters keep the get prefix, so isForceReceipt is read through getForceReceipt and
	 * isEffected through getIsEffected.
	 */
	public boolean getForceReceipt(){
		return isForceReceipt;
	}

	public String getGooglePurchaseToken(){
		return googlePurchaseToken;
	}

	public boolean getIsEffected(){
		return isEffected;
	}

	public boolean getIsTokenFinish(){
		return isTokenFinish;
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

	public long getWrongMember(){
		return wrongMember;
	}

	/**
	 * Concatenates every field except wrongMember, in a fixed order; null strings print as "null".
	 */
	@Override
	public String toString() {
		return "GoogleIAPResult [orderId=" + orderId + ", productId=" + productId + ", productType=" + productType
				+ ", payId=" + payId + ", userPayload=" + userPayload + ", developerPayload=" + developerPayload + ", purchaseToken="
				+ purchaseToken + ", googlePurchaseToken=" + googlePurchaseToken + ", time=" + time + ", result=" + result
				+ ", subs_auto_renewing_yn=" + subs_auto_renewing_yn + ", subs_start_datetime=" + subs_start_datetime + ", subs_expire_datetime="
				+ subs_expire_datetime + ", isEffected=" + isEffected + ", isForceReceipt=" + isForceReceipt + ", isTokenFinish=" + isTokenFinish+ "]";
	}

}
