/*
 * Handles the debug session expiry response. On success it copies the cookies held for the connect
 * origin into CookieUtils and then reports the raw result. On failure it reports the throwable as
 * a RalnevanError. The complete listener may be null; in that case results only reach the base
 * handler.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;

import java.net.URI;

import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

final class ExpireCallback extends ResponseHandler {
		
	final RalnevanSession session;
	final RalnevanContext context;
	final DebugHelper.OnComplete complete;
	
	ExpireCallback(RalnevanSession session, RalnevanContext context, DebugHelper.OnComplete complete) {
		this.session = session;
		this.context = context;
		this.complete = complete;
	}
	
	@Override
	public void onSuccess(String result) {
		super.onSuccess(result);
		
		String baseUrl = session.getStore().getConnectOrigin();
		try {
			// The cookies stored for the origin URI are set again for the same origin string, and
			// success is reported only after this copy works.
			CookieUtils.setCookies(baseUrl, context.getHttpHelper().get(new URI(baseUrl)));
			if (complete != null) {
				complete.onSuccess(result);
			}
		} catch (Exception e) {
			// Any exception here, including a malformed base URL in new URI, is reported as a
			// RalnevanError with code 0 and the exception message.
			e.printStackTrace();
			if (complete != null) {
				complete.onError(new RalnevanError(0, e.getMessage()));
			}
		}
		
	}
	
	@Override
	public void onFailure(Throwable e, String result) {
		// A failure copies no cookies; the base handler still sees the throwable and result first.
		super.onFailure(e, result);
		
		if (complete != null) {
			complete.onError(RalnevanError.fromThrowable(e));
		}
		
	}	
};
