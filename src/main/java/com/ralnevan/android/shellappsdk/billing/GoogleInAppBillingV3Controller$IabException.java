package com.ralnevan.android.shellappsdk.billing;

/** Exception thrown by Ralnevan side of in-app billing service. */
public class GoogleInAppBillingV3Controller$IabException extends Exception {
	private static final long serialVersionUID = 5124269356870952682L;
	public int response;
	/**
	 * Hides the Throwable message. super is never called, so getMessage() returns null and callers
	 * read this field instead.
	 */
	public String message;

	final GoogleInAppBillingV3Controller controller;
	
	public GoogleInAppBillingV3Controller$IabException(GoogleInAppBillingV3Controller controller, int response, String message) {
		this.controller = controller;
		this.response = response;
		this.message = message;
	}
}
