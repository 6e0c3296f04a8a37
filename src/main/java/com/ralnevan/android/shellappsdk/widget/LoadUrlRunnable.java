/*
 * Performs the WebView load that JPWebViewClient.loadUrl hands to the activity's runOnUiThread.
 */
package com.ralnevan.android.shellappsdk.widget;

class LoadUrlRunnable implements Runnable
{
    final JPWebViewClient owner;
    final String url;

    LoadUrlRunnable(JPWebViewClient owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run()
    {
        owner.webView.loadUrl(this.url);
    }
}
