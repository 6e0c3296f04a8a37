/*
 * Routes web-view client events back to the owning WidgetDialog. Cancel requests cancel it, load
 * requests set its loadRequested flag, and loading and back-button state changes go to its
 * dashboard. Page-loaded events are ignored, and the reported activity is the dialog's owner.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.webkit.WebView;

class WidgetWebListener implements WidgetWebViewListener
{
    final WidgetDialog dialog;

    WidgetWebListener(WidgetDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onCancelRequested()
    {
        this.dialog.cancel();
    }

    @Override
    public void onPageLoaded(WebView webView)
    {
    }

    @Override
    public void onLoadRequested(boolean hasError)
    {
        dialog.loadRequested = true;
    }

    @Override
    public void onShowLoading()
    {
        this.dialog.dashboard.showProgress();
    }

    @Override
    public void onBackButtonStateChanged(boolean enabled)
    {
        // The dashboard stays null when the dialog was built without an owner activity, so it is
        // checked here.
        if (this.dialog.dashboard != null)
        {
            this.dialog.dashboard.setBackButtonEnabled(enabled);
        }
    }

    @Override
    public void onHideLoading()
    {
        this.dialog.dashboard.hideProgress();
    }

    @Override
    public Activity getActivity()
    {
        return this.dialog.getOwnerActivity();
    }

}
