/*
 * Holds a JWT as header and claims JSON objects, with signature bytes and the exact bytes that
 * were signed. A token arrives either through parse, which decodes three dot-separated Base64
 * segments and keeps the received header and claims text as the signing input, or through the
 * public constructor followed by sign. sign serializes and encodes both objects, signs them with
 * Base64Codec.sign and records the signing input and signature. verify recomputes the signature
 * over the stored signing input and compares bytes; only HS256 is accepted. A newly constructed
 * JWT has no signing input or signature until sign has been called.
 */
package com.ralnevan.android.shellappsdk.util;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JWT {

	private JSONObject header;
	private JSONObject claimsSet;
	private byte[] signature;
	private byte[] signingInput;

	public JWT(JSONObject header, JSONObject claimsSet) {
		if (header == null) {
			throw new NullPointerException("header must be specified");
		}
		if (claimsSet == null) {
			throw new NullPointerException("claimsSet must be specified");
		}
		this.header = header;
		this.claimsSet = claimsSet;
	}

	/**
	 * Used only by parse. assert is checked only when assertions are enabled.
	 */
	private JWT(JSONObject header, JSONObject claimsSet, byte[] signature, byte[] signingInput) {
		this(header, claimsSet);
		assert(signingInput != null);
		this.signature = signature;
		this.signingInput = signingInput;
	}

	/**
	 * Parse a JWT string and return a JWT instance.
	 *
	 * The "typ" and "enc" fields in the JOSE header are not checked; only the presence of "alg" is required.
	 *
	 * @param token
	 * @return JWT instance
	 * @throws JWTFormatException
	 */
	public static JWT parse(String token) throws JWTFormatException {
		// split drops trailing empty strings, so a token ending in a dot, such as "h.c.", yields
		// two segments and fails here, and "a.b.c.d" yields four.
		String segments[] = token.split("\\.");
		if (segments.length != 3) {
			throw new JWTFormatException("Bad number of segments");
		}

		String header64 = segments[0];
		String claimsSet64 = segments[1];
		String signature64 = segments[2];

		// Built from the encoded text as received, not from re-serialized JSON, whose key order
		// and spacing may differ; re-serializing could make a valid signature fail verify.
		byte[] signingInput = (header64 + "." + claimsSet64).getBytes(ShellUtils.UTF8);
		byte[] header;
		byte[] claimsSet;
		try {
			header = Base64Codec.decode(header64);
			claimsSet = Base64Codec.decode(claimsSet64);
		} catch (IllegalArgumentException e) {
			throw new JWTFormatException("Bad Base64 string", e);
		}
		JSONObject headerObj;
		JSONObject claimSetObj;
		try {
			headerObj = new JSONObject(new String(header, ShellUtils.UTF8));
			claimSetObj = new JSONObject(new String(claimsSet, ShellUtils.UTF8));
		} catch (JSONException e) {
			throw new JWTFormatException("Failed to parse JSON", e);
		}
		String alg = headerObj.optString("alg", null);
		if (alg == null) {
			throw new JWTFormatException("Algorithm field is missing");
		}

		byte[] signature = null;
		if (signature64.length() > 0) {
			try {
				signature = Base64Codec.decode(signature64);
			} catch (IllegalArgumentException e) {
				throw new JWTFormatException("Bad Base64 string", e);
			}
		}
		return new JWT(headerObj, claimSetObj, signature, signingInput);
	}

	private void setSignature(byte[] signature) {
		this.signature = signature;
	}

	private void setSigningInput(byte[] signingInput) {
		this.signingInput = signingInput;
	}

	/**
	 * Sign a JWT and returns a signed token.
	 *
	 * Only "alg": "HS256" is supported.
	 *
	 * @param mac256Password
	 * @return signed JWT token
	 * @throws JWTFormatException
	 */
	public String sign(byte[] mac256Password) throws JWTFormatException {
		if (mac256Password == null) {
			throw new NullPointerException("secrect must be specified");
		}

		// Signs the current header and claims, so any edits made to these objects after parse are
		// included, and the stored signing input and signature are overwritten.
		String alg = getHeader().optString("alg", null);
		if (alg == null) {
			throw new JWTFormatException("Algorithm field is missing");
		}
		if ("HS256".equals(alg)) {
			String header64 = Base64Codec.encode(getHeader().toString().getBytes(ShellUtils.UTF8));
			String claimsSet64 = Base64Codec.encode(getClaimsSet().toString().getBytes(ShellUtils.UTF8));
			String signingInputString = header64 + "." + claimsSet64;
			byte[] signingInput = signingInputString.getBytes(ShellUtils.UTF8);
			setSigningInput(signingInput);
			byte[] signature = Base64Codec.sign(mac256Password, signingInput);
			setSignature(signature);
			String signature64 = Base64Codec.encode(signature);
			return signingInputString + "." + signature64;
		} else {
			throw new JWTFormatException("Unknown algorithm");
		}
	}

	public JSONObject getHeader() {
		return header;
	}

	public JSONObject getClaimsSet() {
		return claimsSet;
	}

	/**
	 * Verify if this JWT has proper signature.
	 *
	 * Only "alg": "HS256" is supported.
	 *
	 * @param mac256Password
	 * @return <code>true</code> if the signature is valid; <code>false</code> otherwise.
	 */
	public boolean verify(byte[] mac256Password) {
		// A missing or non-HS256 alg returns false rather than throwing. Arrays.equals also
		// returns false when the stored signature is null and the computed one is not.
		String alg = getHeader().optString("alg", null);
		if ("HS256".equals(alg)) {
			byte[] signature = Base64Codec.sign(mac256Password, getSigningInput());
			return Arrays.equals(signature, getSignature());
		} else {
			return false;
		}
	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[] getSigningInput() {
		return signingInput;
	}

}
