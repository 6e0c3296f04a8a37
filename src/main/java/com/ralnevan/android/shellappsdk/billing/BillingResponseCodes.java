/*
 * Turns billing result codes into log text and converts server error codes into the negative
 * internal codes listed in the same table. describe looks a code up in a static map filled once at
 * class load. mapServerCode is a plain switch, and every code it can return has an entry in that
 * map, so describe(mapServerCode(x)) never falls back to "Unknown".
 */
package com.ralnevan.android.shellappsdk.billing;

import java.util.HashMap;
import java.util.Map;

public class BillingResponseCodes {

	/**
	 * Keys are Integer objects, so lookups box the int as describe does; codes with no entry, such
	 * as -1003, fall back to "Unknown".
	 */
	private static final Map responseMessages;
	static {
		HashMap m = new HashMap();
		m.put(Integer.valueOf(0), "OK");
		m.put(Integer.valueOf(1), "User Canceled");
		m.put(Integer.valueOf(2), "Service Unavailable");
		m.put(Integer.valueOf(3), "Billing Unavailable");
		m.put(Integer.valueOf(4), "Item unavailable");
		m.put(Integer.valueOf(5), "Developer Error");
		m.put(Integer.valueOf(6), "Error");
		m.put(Integer.valueOf(7), "Item Already Owned");
		m.put(Integer.valueOf(8), "Item not owned");
		m.put(Integer.valueOf(-1), "Complete Success");
		m.put(Integer.valueOf(-2), "OK, Purchase already processed");
		m.put(Integer.valueOf(-3), "OK, Purchase already processed and consumed successfully");
		m.put(Integer.valueOf(-4), "OK, Item not owend");
		m.put(Integer.valueOf(-1001), "Remote exception during initialization");
		m.put(Integer.valueOf(-1002), "Bad response received");
		m.put(Integer.valueOf(-1004), "Send intent failed");
		m.put(Integer.valueOf(-1006), "Unknown purchase response");
		m.put(Integer.valueOf(-1008), "Bad response received from Ralnevan server");
		m.put(Integer.valueOf(-1009), "Some server error in Ralnevan server");
		m.put(Integer.valueOf(-1010), "Failed signature validation in Ralnevan server");
		m.put(Integer.valueOf(-1011), "Cannot start sequence because another sequence is running");
		m.put(Integer.valueOf(-1012), "Google in-app billing V3 is not supported in this device");
		m.put(Integer.valueOf(-1013), "Unknown error in Ralnevan server");
		m.put(Integer.valueOf(-1014), "Unknown error");
		m.put(Integer.valueOf(-1015), "Lack of balance");
		m.put(Integer.valueOf(-1016), "Restricted");
		m.put(Integer.valueOf(-1017), "Invalid JWT sign");
		m.put(Integer.valueOf(-1018), "Not found product");
		m.put(Integer.valueOf(-1019), "Caonnot play account");
		m.put(Integer.valueOf(-1020), "Force stop charge");
		m.put(Integer.valueOf(-1021), "Restricted user");
		m.put(Integer.valueOf(-1022), "Exceed monthly limit");
		m.put(Integer.valueOf(-1023), "Already processed");
		m.put(Integer.valueOf(-1024), "Under maintenance");
		responseMessages = m;
	}

	/**
	 * Returns the code followed by its human-readable text.
	 */
	public static String describe(int code) {
		Integer key = Integer.valueOf(code);
		String description = (String)responseMessages.get(key);
		if (description != null) {
			// For example, describe(7) gives "7:Item Already Owned".
			return String.valueOf(code) + ":" + description;
		}

		// A code with no entry, such as 42, gives "42:Unknown".
		return String.valueOf(code) + ":Unknown";
	}

	/**
	 * Maps Ralnevan server error code to internal error code.
	 */
	public static int mapServerCode(int serverCode) {
		int ret;

		// Only the listed server codes have a specific mapping; for example 101 becomes -1015
		// ("Lack of balance") and 200 becomes -1023 ("Already processed").
		switch (serverCode) {
		// Server success 0 stays 0, the OK code.
		case 0:
			ret = 0;
			break;

		case 100:
			ret = -1009;
			break;

		case 101:
			ret = -1015;
			break;

		case 102:
			ret = -1016;
			break;

		case 103:
			ret = -1010;
			break;

		case 104:
			ret = -1017;
			break;

		case 105:
			ret = -1018;
			break;

		case 106:
			ret = -1019;
			break;

		case 107:
			ret = -1020;
			break;

		case 108:
			ret = -1021;
			break;

		case 109:
			ret = -1022;
			break;

		case 200:
			ret = -1023;
			break;

		case 300:
			ret = -1024;
			break;

		// Any other server code, negative ones included, maps to -1013, the unknown server error.
		default:
			ret = -1013;
		}

		return ret;
	}

}
