package com.ralnevan.android.shellappsdk.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64url without padding, as JWT segments use it, and the HMAC-SHA256 that signs them.
 */
public class Base64Codec {

	/**
	 * For example, the bytes of "{}" give "e30".
	 */
	public static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/**
	 * Padding is accepted but not required. Characters outside the base64url alphabet throw
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String data) {
		return Base64.getUrlDecoder().decode(data);
	}

	/**
	 * HMAC-SHA256 of data with key. An empty key throws IllegalArgumentException.
	 */
	public static byte[] sign(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
}
