/*
 * Holds the five string values of one in-app purchase request. They are set only through the
 * constructor and read back through getters, since the class declares no setters.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPRequest2 {
	private String inappId;
	private String payload;
	private String useType;
	private String payId;
	private String obfuscatedAccountId;

	/**
	 * The no-argument constructor leaves every field null.
	 */
	public GoogleIAPRequest2(){}

	public GoogleIAPRequest2(String inappId, String payload, String useType, String payId, String obfuscatedAccountId){
		this.inappId = inappId;
		this.payload = payload;
		this.useType = useType;
		this.payId = payId;
		this.obfuscatedAccountId = obfuscatedAccountId;
	}

	/**
	 * Returns the payload field under the developer-payload name; getInAppProductId below does the
	 * same for inappId.
	 */
	public String getDeveloperPayload(){
		return payload;
	}

	public String getInAppProductId(){
		return inappId;
	}
	
	public String getObfuscatedAccountId(){
		return obfuscatedAccountId;
	}

	public String getPayId() {
		return payId;
	}

	public String getUseType() {
		return useType;
	}

}
