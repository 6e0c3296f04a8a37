/*
 * Routes named messages from web content to at most one callback per name. publish first applies
 * the optional URL verifier, then looks up the callback and calls it synchronously, returning
 * whether the message was delivered.
 */
package com.ralnevan.android.shellappsdk.webkit;

import com.ralnevan.android.shellappsdk.util.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSBridge {

    private Map callbacks;
    /*
     * When set, only messages from caller URLs it accepts are published.
     */
    private JSBridgeVerifyURLCallback verifyUrlCallback;

    public JSBridge() {
        callbacks = new HashMap();
    }

    /**
     * Returns false without calling anything when the verifier rejects callerUrl or no callback
     * matches. With no verifier set, every caller URL is accepted.
     */
    public boolean publish(String messageName,JSONObject data,JSBridgeResponse response,String callerUrl) {
        if(verifyUrlCallback != null && !verifyUrlCallback.verify(callerUrl)) {
            AppLog.error("JSBridge", "publish(): callerUrl is not allowed: " + callerUrl);
            return false;
        }

        JSBridgeCallback callback = (JSBridgeCallback) callbacks.get(messageName);
        if (callback == null) {
            AppLog.error("JSBridge", "publish(): no matching subscription found: " + messageName);
            return false;
        }
        callback.handleMessage(messageName,data,response);
        return true;
    }

    public void setVerifyURLCallback(JSBridgeVerifyURLCallback callback) {
        this.verifyUrlCallback = callback;
    }

    /**
     * A second subscribe for the same name is refused and keeps the first callback. Call
     * unsubscribe first to replace it.
     */
    public boolean subscribe(String messageName,JSBridgeCallback callback) {
        if (callbacks.containsKey(messageName)) {
            AppLog.error("JSBridge", "subscribe(): already subscribed: " + messageName);
            return false;
        }
        callbacks.put(messageName, callback);
        return true;
    }

    public void unsubscribe(String messageName) {
        callbacks.remove(messageName);
    }

}
