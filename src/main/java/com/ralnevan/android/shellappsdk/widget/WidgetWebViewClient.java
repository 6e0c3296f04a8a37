package com.ralnevan.android.shellappsdk.widget;

import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * The web view client of WidgetDialog. It reports the page events to a WidgetWebViewListener:
 * the loading indicator while a page loads, the back button state and the end of each load. A
 * failed load shows the connection error dialog; confirming it loads the failing URL again.
 */
public class WidgetWebViewClient extends JPWebViewClient
{
    private WidgetWebViewListener listener;
    private boolean hasError;

    public WidgetWebViewClient(WebView webView, RalnevanContext ralnevanContext,
            WidgetWebViewListener listener)
    {
        super(webView, ralnevanContext);
        this.listener = listener;
    }

    @Override
    protected void showLoading()
    {
        this.hasError = false;
        this.listener.onShowLoading();
    }

    @Override
    protected void hideLoading()
    {
        this.listener.onHideLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        this.listener.onBackButtonStateChanged(view.canGoBack());
        this.listener.onPageLoaded(view);
        this.listener.onLoadRequested(this.hasError);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.hasError = true;

        AppLog.debug("WidgetWebViewClient", "Showing the connection error dialog for " + failingUrl);
        showConnectionErrorDialog(this.listener.getActivity(), null, new ConnectionRetryCallback()
        {
            @Override
            public void onConfirmed()
            {
                WidgetWebViewClient.this.loadUrl(failingUrl, WidgetWebViewClient.this.pageListener);
            }
        });
    }
}
