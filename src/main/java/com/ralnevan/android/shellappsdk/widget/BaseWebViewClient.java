/*
 * Abstract subclass that adds nothing; it inherits all bridge, auth and error handling from
 * RalnevanWebViewClient.
 */
package com.ralnevan.android.shellappsdk.widget;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebViewClient;

public abstract class BaseWebViewClient extends RalnevanWebViewClient
{
}
