package com.ralnevan.android.shellappsdk.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * This DefaultWebViewListener is just a default implementation of WebViewEventListener that
 * does nothing. The method shouldOverrideUrl always returns false, so the default action of the
 * webview will be performed.
 * 
 */
public class DefaultWebViewListener implements WebViewEventListener
{

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url)
    {
        return false;
    }

    /**
     * Does nothing by default.
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
    }
}
