package com.ralnevan.android.shellappsdk.widget;

import android.content.Context;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

/**
 * The WebView of DashboardView. Being a JSBridgingWebView, the page it shows can send bridge
 * messages once a RalnevanWebViewClient (e.g. WidgetWebViewClient) is set.
 */
public class DashboardWebView extends JSBridgingWebView
{
    public DashboardWebView(Context context)
    {
        super(context);
    }
}
