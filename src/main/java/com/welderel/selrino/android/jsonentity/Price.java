/*
 * Price node names, and an edition's price value and currency as strings.
 */
package com.welderel.selrino.android.jsonentity;

public class Price {
	// JSON Node names
	public static final String KEY_PRICE = "Price";
	public static final String KEY_CURRENCY = "currency";
	public String mValue;
	public String mCurrency;
}
