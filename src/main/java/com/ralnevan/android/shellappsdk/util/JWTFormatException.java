/*
 * Checked exception that JWT's parse and sign throw for malformed tokens and missing or
 * unsupported algorithms, with an optional cause.
 */
package com.ralnevan.android.shellappsdk.util;

public class JWTFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public JWTFormatException(String message) {
	    super(message);
    }

	public JWTFormatException(String message, Throwable cause) {
	    super(message, cause);
    }

}
