/*
 * WebView that carries a JSBridge and routes named bridge messages to handler classes. Outside the
 * layout editor, each constructor runs initBridge. That step creates the bridge, installs a
 * RalnevanWebChromeClient and a RalnevanWebViewClient, and enables JavaScript and DOM storage. For
 * each message, registerHandler builds a fresh handler by reflection and forwards the handler's
 * result to the bridge response. Setting any view client other than a RalnevanWebViewClient
 * throws.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.handlers.ApiCallback;
import com.ralnevan.android.shellappsdk.handlers.JsHandler;
import com.ralnevan.android.shellappsdk.util.AppLog;

import org.json.JSONObject;

public class JSBridgingWebView extends WebView {

    private JSBridge jsBridge;

    private RalnevanContext ralnevanContext;

    public JSBridgingWebView(Context context) {
        super(context);
        // isInEditMode is true in layout previews, where the bridge, cookies and clients are left
        // unset.
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    public JSBridgingWebView(Context context,AttributeSet attrs) {
        super(context,attrs);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    public JSBridgingWebView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initBridge(Context context) {
        // The bridge must exist before setWebViewClient below, because that override hands
        // jsBridge to the client.
        jsBridge = new JSBridge();
        CookieSyncManager.createInstance(context);
        setWebChromeClient(new RalnevanWebChromeClient());
        setWebViewClient(new RalnevanWebViewClient());
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true); // required to apply <script> tag and, jsBridge
        settings.setDomStorageEnabled(true);
        // The mixed-content and third-party cookie settings exist only from Lollipop on. Older
        // versions keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Needs a no-argument constructor that the caller can access. Instantiation failures are
     * rethrown unchecked.
     */
    static JsHandler createHandler(Class handlerClass) {
        try {
            return (JsHandler) handlerClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void registerHandler(String messageName,final Class handlerClass) {
        getJSBridge().subscribe(messageName,new JSBridgeCallback() {
            public void handleMessage(String messageName,JSONObject data,final JSBridgeResponse response) {
                // A new handler is created for each message, so instance fields do not carry over
                // between messages.
                JsHandler handler = createHandler(handlerClass);
                handler.handle(JSBridgingWebView.this,data,new ApiCallback() {
                    @Override
                    public void send(JSONObject result) {
                        response.submit(result);
                    };
                });
            }
        });
    }

    public JSBridge getJSBridge() {
        return this.jsBridge;
    }

    public RalnevanContext getRalnevanContext() {
        return ralnevanContext;
    }

    public void setRalnevanContext(RalnevanContext ralnevanContext) {
        this.ralnevanContext = ralnevanContext;
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        // A chrome client of another type is only logged and is still installed, unlike
        // setWebViewClient, which throws.
        if(!(client instanceof RalnevanWebChromeClient)) {
            AppLog.error("JSBridgingWebView", "Argument should be an instance of "
                    + RalnevanWebChromeClient.class.getName());
        }
        super.setWebChromeClient(client);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        if(!(client instanceof RalnevanWebViewClient)) {
            throw new ClassCastException("Argument must be an instance of "
                    + RalnevanWebViewClient.class.getName());
        }
        ((RalnevanWebViewClient) client).setBridge(jsBridge);
        super.setWebViewClient(client);
    }
}
