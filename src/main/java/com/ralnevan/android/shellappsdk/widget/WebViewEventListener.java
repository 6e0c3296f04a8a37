/*
 * Callbacks for WebView page start, page finish, load errors and the decision whether to override
 * loading a URL.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;

public abstract interface WebViewEventListener
{
  public abstract void onPageStarted(WebView view, String url, Bitmap favicon);

  public abstract void onPageFinished(WebView view, String url);

  public abstract void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

  public abstract boolean shouldOverrideUrl(WebView view, String url);
}
