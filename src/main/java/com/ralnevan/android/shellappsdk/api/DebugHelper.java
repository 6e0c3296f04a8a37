/*
 * Asks the server to expire the current session through a debug endpoint and reports the outcome
 * through OnComplete. The request is a GET to the session store's connect origin plus a fixed
 * path. It uses the context's cookie store, and ExpireCallback handles the response.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;

public class DebugHelper {

	public static void expireSession(RalnevanContext context, final RalnevanSession session, OnComplete complete) {
		String baseUrl = session.getStore().getConnectOrigin();
		String expirationUrl = baseUrl + "/debug/session/expire";
		
		HttpClient httpClient = new HttpClient();
		// Sharing this cookie store lets ExpireCallback read back the cookies that this response
		// sets.
		httpClient.setCookieStore(context.getHttpHelper());
		httpClient.setBaseUrl(expirationUrl);
		
		HttpRequest request = ShellUtils.buildHttpHeaders(session, httpClient);
		request.setMethod("GET");
		
		AppLog.verbose("DebugHelper", "requesting: " + expirationUrl);
		
		httpClient.execute(request, new ExpireCallback(session, context, complete));
	}

	/**
	 * Used to notify session expiration status
	 *
	 */
	public interface OnComplete {

		/**
		 * Callback with success and the response data
		 * @param result string data
		 */
		public void onSuccess(String result);
		
		/**
		 * Callback with error
		 * @param error the error to report
		 */
		public void onError(RalnevanError error);
	}

}
