/*
 * Keeps one subscriber per URI path and hands each matching incoming intent to it. Callers
 * register a path with subscribe; onReceiveIntent takes the path of an incoming "ralnevan-client"
 * data URI, publishes to the subscriber stored under it and then drops that key, while cancel
 * sends onCancel to every subscriber still waiting and empties the map.
 */
package com.ralnevan.android.shellappsdk;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes incoming "ralnevan-client" URIs to the subscriber registered under the URI path. Each
 * subscription fires at most once, and the map is a plain HashMap with no locking.
 */
public class CallbackIntentReceiver {
    private Map subscriptions;

    CallbackIntentReceiver() {
        subscriptions = new HashMap();
    }

    private boolean publish(String key, Uri uri) {
        boolean result;
        CallbackSubscriber subscriber = (CallbackSubscriber) subscriptions.get(key);
        if (subscriber == null) {
            result = false;
            // A bare "/" path with no subscriber is dropped without an error log; any other
            // unknown path is logged.
            if (!"/".equals(key)) {
                AppLog.error("CallbackIntentReceiver", "publish(): no matching subscription found: " + key);
            }
        } else {
            subscriber.onCallback(key, uri);
            result = true;
        }
        return result;
    }

    public void unsubscribe(String key) {
        subscriptions.remove(key);
    }

    public boolean subscribe(String key, CallbackSubscriber subscriber) {
        boolean result;
        // A second subscribe on a taken key is refused and the first subscriber stays, so callers
        // must unsubscribe before registering again.
        if (subscriptions.containsKey(key)) {
            AppLog.error("CallbackIntentReceiver", "subscribe(): already subscribed: " + key);
            result = false;
        } else {
            subscriptions.put(key, subscriber);
            result = true;
        }
        return result;
    }

    public void cancel() {
        for (CallbackSubscriber subscriber : (Collection<CallbackSubscriber>) subscriptions.values()) {
            subscriber.onCancel();
        }
        // Cleared only after the loop, so every subscriber present at the start receives onCancel.
        subscriptions.clear();
    }

    public boolean onReceiveIntent(Intent intent) {
        boolean result = false;
        AppLog.verbose("CallbackIntentReceiver", "onReceiveIntent(): received intent: " + intent);
        Uri data = intent.getData();
        if (data != null && "ralnevan-client".equals(data.getScheme())) {
            String path = data.getPath();
            if (path != null) {
                result = publish(path, data);
                // Runs whether or not publish found a subscriber, so a path never outlives its
                // first matching intent.
                unsubscribe(path);
            }
        }
        return result;
    }
}
