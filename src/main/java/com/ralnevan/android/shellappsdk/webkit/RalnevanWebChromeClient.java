package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebChromeClient;

/**
 * The WebChromeClient type that JSBridgingWebView expects; it keeps WebChromeClient's default
 * behaviour. Subclasses such as widget.ConfirmWebChromeClient override what they need.
 */
public class RalnevanWebChromeClient extends WebChromeClient {
}
