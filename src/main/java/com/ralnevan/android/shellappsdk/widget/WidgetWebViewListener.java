package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Receives the page events of a WidgetWebViewClient, for the dialog that hosts its WebView.
 */
public interface WidgetWebViewListener
{
    /**
     * The host should close.
     */
    public void onCancelRequested();

    /**
     * A page has finished loading.
     */
    public void onPageLoaded(WebView webView);

    /**
     * A requested load has ended.
     * 
     * @param hasError
     *            true if the load failed.
     */
    public void onLoadRequested(boolean hasError);

    public void onShowLoading();

    public void onBackButtonStateChanged(boolean enabled);

    public void onHideLoading();

    /**
     * @return The Activity that dialogs of the client are shown on.
     */
    public Activity getActivity();
}
