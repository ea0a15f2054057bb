package com.brareno.core.model.purchase;

/**
 * Kind of a store product. IAPResult stores SUBSCRIPTION as "subs" and CONSUMABLE as "inapp", Play's two product
 * types, and reads them back the same way.
 */
public enum ProductType {
	/** In-app item, consumed when its purchase is finished so that it can be bought again. */
	CONSUMABLE,
	/** Subscription, acknowledged when its purchase is finished. */
	SUBSCRIPTION
}
