/*
 * Makes the dashboard's back button step the embedded WebView back one history entry, and does
 * nothing when there is no earlier page.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.view.View;
import android.webkit.WebView;

class DashboardBackClickListener implements View.OnClickListener
{
    final DashboardView dashboard;

    DashboardBackClickListener(DashboardView dashboard)
    {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v)
    {
        WebView webView = this.dashboard.webView;

        if (webView.canGoBack())
        {
            webView.goBack();
        }
    }
}
