/*
 * Purchase limit levels, each paired with a lowercase string value; fromValue maps a string back
 * to its level.
 */
package com.ralnevan.android.shellappsdk.billing;

public enum UserPurchaseLimitLevel {

	HIGH("high"),
	LOW("low"),
	NONE("none");

	private String mValue;

	private UserPurchaseLimitLevel(String value) {
		mValue = value;
	}

	/**
	 * The match is exact and case-sensitive; null or any other string, such as "High", throws
	 * IllegalArgumentException.
	 */
	public static UserPurchaseLimitLevel fromValue(String value) {
		UserPurchaseLimitLevel ret;

		if (HIGH.getValue().equals(value)) {
			ret = HIGH;
		}
		else if (LOW.getValue().equals(value)) {
			ret = LOW;
		}
		else if (NONE.getValue().equals(value)) {
			ret = NONE;
		}
		else {
			throw new IllegalArgumentException();
		}

		return ret;
	}

	public String getValue() {
		return mValue;
	}
}
