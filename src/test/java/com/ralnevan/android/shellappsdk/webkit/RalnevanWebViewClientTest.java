/*
 * Drives RalnevanWebViewClient with bridge URLs and checks that a message reaches the JSBridge
 * subscriber for its method and that the subscriber's answer goes back to the page as a
 * javascript: URL.
 */
package com.ralnevan.android.shellappsdk.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnevanWebViewClientTest {

    @Test
    public void bridgeUrlReachesSubscriberAndItsAnswerIsLoaded() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        RalnevanWebViewClient client = new RalnevanWebViewClient();
        JSBridge bridge = new JSBridge();
        client.setBridge(bridge);
        // A one-element array lets the anonymous callback hand the received params out to the
        // test.
        final JSONObject[] received = new JSONObject[1];
        bridge.subscribe("m", new JSBridgeCallback() {
            @Override
            public void handleMessage(String messageName, JSONObject data, JSBridgeResponse response) {
                received[0] = data;
                try {
                    response.submit(new JSONObject().put("b", 2));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // The client claims the bridge URL by returning true; the params object reaches the
        // handler, and the response is loaded with the same id 7.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "ralnevan-client-bridge:#{\"id\":\"7\",\"method\":\"m\",\"params\":{\"a\":1}}"));
        assertEquals(1, received[0].getInt("a"));
        assertEquals("javascript:ralnevan.bridge.android.invokeResponseCallback("
                + "{\"id\":\"7\",\"result\":{\"b\":2}});", shadowOf(view).getLastLoadedUrl());

        // A second view keeps the cases apart: a method with no subscriber is still claimed, but
        // nothing is loaded in reply.
        WebView other = new WebView(RuntimeEnvironment.getApplication());
        assertTrue(client.shouldOverrideUrlLoading(other,
                "ralnevan-client-bridge:#{\"id\":\"8\",\"method\":\"nobody\",\"params\":{}}"));
        assertNull(shadowOf(other).getLastLoadedUrl());
    }
}
