package com.ralnevan.android.shellappsdk.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ResourceUtils;
import com.ralnevan.android.shellappsdk.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class implements two well-defined commands on the top of BaseWebViewClient: for out and
 * can_launch.
 */
public abstract class JPWebViewClient extends BaseWebViewClient
{
    /**
     * Package-visible so that LoadUrlRunnable can load into it on the UI thread.
     */
    WebView webView;
    /**
     * Receives page events for the most recent successful loadUrl call. Each such call replaces
     * it, with null when no listener is given.
     */
    protected WebViewEventListener pageListener = null;

    /**
     * Supplies the widget manager that shows the connection error dialog.
     */
    private RalnevanContext ralnevanContext;

    public JPWebViewClient(WebView webView, RalnevanContext ralnevanContext)
    {
        this.webView = webView;
        this.ralnevanContext = ralnevanContext;
    }

    /**
     * Called when a page starts loading.
     */
    protected abstract void showLoading();

    /**
     * Shows the connection error dialog.
     * 
     * @param parentActivity
     */
    protected void showConnectionError(Activity parentActivity)
    {
        // Passes no retry text and a null callback, so ErrorDialogOkListener has nothing to call
        // when the dialog is confirmed.
        showConnectionErrorDialog(parentActivity, null,
                null);
    }

    /**
     * Generate a connection error dialog with given retry message.
     * 
     * @param parentActivity
     * @param retryMessage
     * @param onRetry
     */
    void showConnectionErrorDialog(Activity parentActivity, String retryMessage,
            ConnectionRetryCallback onRetry)
    {
        // The base message is a string resource looked up by name, and a non-null retryMessage is
        // appended after a newline.
        String message = parentActivity.getString(ResourceUtils.getStringId(parentActivity,
                "ralnevan_sas_please_check_your_internet_connection"));
        if(retryMessage != null)
        {
            message += "\n" + retryMessage;
        }

        String title = parentActivity.getString(ResourceUtils.getStringId(parentActivity,
                "ralnevan_sas_server_connection_error"));
        String ok = parentActivity.getString(ResourceUtils.getStringId(parentActivity, "ralnevan_sas_ok"));
        // The OK handler wraps onRetry; ErrorDialogOkListener checks for null before calling it.
        this.ralnevanContext.getWidgetManager().showConfirm(parentActivity, title, message, ok,
                new ErrorDialogOkListener(this, onRetry));
    }

    /**
     * Sends the name of the first account of type com.google to the page through its get_account
     * JavaScript function. If there is no such account, nothing is loaded. A SecurityException
     * from the account lookup is caught and printed, and the page gets no reply.
     */
    protected void injectAccount(WebView view)
    {
        try
        {
            AccountManager am = AccountManager.get(this.webView.getContext().getApplicationContext());
            Account[] accounts = am.getAccounts();
            for (int i = 0; i < accounts.length; i++)
            {
                Account a = accounts[i];
                if (a.type.equals("com.google"))
                {
                    // The name is escaped before it goes inside the single quotes, so a quote in
                    // the name cannot end the JavaScript string literal.
                    String js = "javascript:get_account(\'" + escapeJsString(a.name) + "\');";
                    view.loadUrl(js);
                    break;
                }
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    private static String escapeJsString(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '@' || c == '.' || c == '_' || c == '-' || c == '+')
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Entry point without a bundle, used by shouldOverrideUrlLoading.
     */
    void handleNgcoreCommand(WebView view, String command)
    {
        handleNgcoreCommandWithBundle(view, command, null);
    }

    /**
     * This method has special treatments for following commands sent by JavaScript:
     * 1) ngcore:///out
     * 2) ngcore:///can_launch
     * 3) ngcore:///get_account
     * 4) ngcore:///webview_api#command=can_execute_onetime_command
     * 5) ngcore:///open_with_new_view#url=[the URL to load]
     * 
     * @param view
     * @param command
     * @param bundle
     */
    protected void handleNgcoreCommandWithBundle(WebView view, String command, Bundle bundle)
    {
        AppLog.verbose("JPWebViewClient",
                "handleNgcoreCommand command=" + command);

        // Commands are matched by prefix only, and a command that matches none of the branches is
        // ignored.
        if (command.startsWith("ngcore:///out"))
        {
            handleOutCommand(command);
        }
        else if (command.startsWith("ngcore:///can_launch"))
        {
            handleCanLaunch(view, command);
        }
        else if (command.startsWith("ngcore:///get_account"))
        {
            injectAccount(view);
        }
        else if (command.startsWith("ngcore:///webview_api"))
        {
            Uri eventUri = Uri.parse(command);
            String query = eventUri.getEncodedFragment();
            HashMap params = parseQuery(query);
            String commandType = (String)params.get("command");
            if (commandType == null)
            {
                return;
            }
            if (commandType.equals("can_execute_onetime_command"))
            {
                // Always answers 1 through the page's recv_can_execute_onetime_command, and any
                // other command value gets no reply.
                this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        }
        else if (command.startsWith("ngcore:///open_with_new_view"))
        {
            Uri eventUri = Uri.parse(command);
            String query = eventUri.getEncodedFragment();
            HashMap params = parseQuery(query);
            String url = (String)params.get("url");
            if (url == null)
            {
                return;
            }

            // Goes through this class's loadUrl, so the URL is validated and pageListener is reset
            // to null.
            this.loadUrl(url);
        }
    }

    public void setPageListener(WebViewEventListener pageListener)
    {
        this.pageListener = pageListener;
    }

    /**
     * Loading without a listener also clears any current pageListener once the URL passes
     * validation.
     */
    public void loadUrl(String url)
    {
        this.loadUrl(url, null);
    }

    /**
     * Subclasses can call this method to load the specified URL in the WebView. Here we check if
     * the specified string is a URL or not (e.g. mailto: is not valid).
     * 
     * @param url
     * @param listener
     */
    public void loadUrl(String url, WebViewEventListener listener)
    {
        // An invalid URL is reported to the given listener as ERROR_BAD_URL and is not loaded, and
        // pageListener keeps its previous value in that case.
        if (!UrlUtils.isWebUrl(url))
        {
            AppLog.error("JPWebViewClient",
                    "Could not load the url:" + url);
            if (listener != null)
            {
                listener.onReceivedError(
                        this.webView, WebViewClient.ERROR_BAD_URL, "Could not load the url via the SDK.",
                        url);
            }
            return;
        }

        this.setPageListener(listener);
        // The cast expects the WebView to have been created with an Activity context, which
        // isFinishing and runOnUiThread need.
        Activity context = ((Activity)this.webView.getContext());

        // Activity has already been finished.
        if (context.isFinishing())
        {
            AppLog.error("JPWebViewClient",
                    "Activity is finishing");
            if (listener != null)
            {
                listener.onReceivedError(
                        this.webView, WebViewClient.ERROR_UNKNOWN, "Activity is finishing", url);
            }
            return;
        }

        try
        {
            AppLog.verbose("JPWebViewClient",
                    "loadUrl.url=" + url);
            // runOnUiThread runs the load at once when already on the UI thread and posts it
            // otherwise. If this throws, the loading indicator is hidden and the plain connection
            // error dialog is shown.
            context.runOnUiThread(new LoadUrlRunnable(this, url));
        }
        catch (Exception e)
        {
            AppLog.warn("JPWebViewClient", "loadUrl Error", e);
            hideLoading();
            showConnectionError(context);
        }
    }

    /**
     * Splits on & and then on =, and keeps only parts that give exactly two pieces. For example,
     * a=1&b&c=x=y&d= yields only a mapped to 1, because split drops the trailing empty value of
     * d=. A null query gives an empty map, and a later duplicate key overwrites an earlier one.
     */
    protected HashMap parseQuery(String query)
    {
        if (query == null)
        {
            return new HashMap();
        }

        HashMap params = new HashMap();

        String[] fragmentArray = query.split("&");
        for (String part : fragmentArray)
        {
            String[] v = part.split("=");
            if (v.length == 2)
            {
                params.put(Uri.decode(v[0]),
                        Uri.decode(v[1]));
            }
        }
        return params;
    }

    protected abstract void hideLoading();

    /**
     * Replies with can_launch(n). With a packages list, n is the 1-based position of the first
     * listed package that can handle ACTION_VIEW for the url, or 0 if none can. Without a list, n
     * is 1 when any activity can handle it. For example, packages=a:b:c with only b able to handle
     * it gives can_launch(2).
     */
    protected void handleCanLaunch(WebView view, String command)
    {
        Bundle urlBundle = UrlUtils.parseUrlBundle(command);
        AppLog.verbose("JPWebViewClient",
                "urlBundle=" + urlBundle);
        // Without a url key the page gets no reply at all.
        if (!urlBundle.containsKey("url")) return;
        String url = urlBundle.getString("url");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = this.webView.getContext().getPackageManager();
        List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);
        AppLog.debug("JPWebViewClient",
                "installAppList" + info);
        List packageNameList = new ArrayList();
        for (ResolveInfo ri : info)
        {
            packageNameList.add(ri.activityInfo.packageName);
        }

        String[] packageNames = null;
        if (urlBundle.containsKey("packages"))
        {
            String packages = urlBundle.getString("packages");
            if (packages != null && packages.length() > 0)
            {
                // Package names are colon-separated, and an empty or missing value falls back to
                // the check for any handler.
                packageNames = packages.split(":");
            }
        }

        int found = 0;
        if (packageNames != null)
        {
            for (int i = 0; i < packageNames.length; i++)
            {
                AppLog.debug("JPWebViewClient",
                        "packageName=" + packageNames[i]);
                if (packageNameList.contains(packageNames[i]))
                {
                    found = i + 1;
                    break;
                }
            }
        }
        else
        {
            if (packageNameList.size() > 0)
            {
                found = 1;
            }
        }

        String canLaunchUrl = "javascript:can_launch(" + found + ");";
        view.loadUrl(canLaunchUrl);

        AppLog.verbose("JPWebViewClient",
                "loading url:" + canLaunchUrl);
    }

    /**
     * Opens the url with ACTION_VIEW outside the app. For the ralnevan-jp scheme, this app's
     * package name is appended after an &. With a packages list, the intent is pinned to the first
     * listed package able to handle it; without one, any handler is used. When nothing matches, a
     * toast built from a string resource is shown instead.
     */
    protected void handleOutCommand(String command)
    {
        Bundle urlBundle = UrlUtils.parseUrlBundle(command);
        AppLog.verbose("JPWebViewClient",
                "urlBundle=" + urlBundle);
        if (!urlBundle.containsKey("url")) return;
        String url = urlBundle.getString("url");

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if ("ralnevan-jp".equals(intent.getScheme()))
        {
            uri = Uri.parse(url + "&packageName=" + this.webView.getContext().getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        AppLog.verbose("JPWebViewClient",
                "handleNgcoreCommand out uri=" + uri);
        AppLog.verbose("JPWebViewClient",
                "handleNgcoreCommand out intent=" + intent);

        PackageManager pm = this.webView.getContext().getPackageManager();
        // Handlers are resolved for the final intent, so for ralnevan-jp the appended packageName
        // is already part of it.
        List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);
        AppLog.debug("JPWebViewClient",
                "installAppList" + info);
        List packageNameList = new ArrayList();
        for (ResolveInfo ri : info)
        {
            packageNameList.add(ri.activityInfo.packageName);
            AppLog.debug("JPWebViewClient",
                    " packageNameList.add(" + ri.activityInfo.packageName);
        }

        String[] packageNames = null;
        if (urlBundle.containsKey("packages"))
        {
            String packages = urlBundle.getString("packages");
            if (packages != null && packages.length() > 0)
            {
                packageNames = packages.split(":");
            }
        }

        if (packageNames != null)
        {
            boolean done = false;
            for (int i = 0; i < packageNames.length; i++)
            {
                AppLog.debug("JPWebViewClient",
                        "startActivity packageName=" + packageNames[i]);
                if (packageNameList.contains(packageNames[i]))
                {
                    AppLog.debug("JPWebViewClient",
                            "startActivity packageName found");
                    // setPackage restricts the intent to the chosen package, so only that
                    // package's activity receives it.
                    intent.setPackage(packageNames[i]);
                    webView.getContext().startActivity(intent);
                    done = true;
                    break;
                }
            }

            if (!done)
            {
                AppLog.debug("JPWebViewClient",
                        "No available activity for" + intent);
                Context context = this.webView.getContext();
                Toast toast = Toast.makeText(context, ResourceUtils.getString(context,
                        "ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else
        {
            if (packageNameList.size() > 0)
            {
                webView.getContext().startActivity(intent);
            }
            else
            {
                AppLog.debug("JPWebViewClient",
                        "No available activity for" + intent);
                Context context = this.webView.getContext();
                Toast toast = Toast.makeText(context, ResourceUtils.getString(context,
                        "ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Handle "mailto:" link.
     * 
     * @param link
     */
    protected void handleMailtoLink(String link)
    {
        // Only logs. shouldOverrideUrlLoading still consumes the link, so mailto: links do nothing
        // unless a subclass overrides this.
        AppLog.warn("JPWebViewClient",
                "mailto: link detected. handleMailtoLink need to be overridden.");
    }

    /**
     * Notify the host application that the WebView will load the resource specified by the given
     * url.
     * 
     * @param view
     *            The WebView that is initiating the callback.
     * @param url
     *            The url of the resource the WebView will load.
     */
    @Override
    public void onLoadResource(WebView view, String url)
    {
        AppLog.verbose("JPWebViewClient",
                "onLoadResource=" + url);

        // A false result marks a file URL. Such a resource is reported to pageListener as
        // ERROR_BAD_URL, and the superclass is not called.
        if (!UrlUtils.isNotFileUrl(url))
        {
            AppLog.error("JPWebViewClient",
                    "Could not load the resource url:" + url);
            if (this.pageListener != null)
            {
                this.pageListener.onReceivedError(
                        this.webView, WebViewClient.ERROR_BAD_URL,
                        "Could not load the resource url via the SDK.", url);
            }
        }
        else
        {
            super.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        AppLog.verbose("JPWebViewClient",
                "onPageFinished.url=" + url);
        // The listener is told before the superclass runs; cookies are then synced and the loading
        // indicator hidden. CookieSyncManager.getInstance requires createInstance to have been
        // called earlier.
        if (this.pageListener != null)
        {
            this.pageListener.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
        CookieSyncManager.getInstance().sync();
        hideLoading();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        AppLog.verbose("JPWebViewClient",
                "onPageStarted=" + url);

        // Validate url here.
        if (!UrlUtils.isNotFileUrl(url))
        {
            AppLog.error("JPWebViewClient",
                    "Could not load the url:" + url);
            if (this.pageListener != null)
            {
                this.pageListener.onReceivedError(
                        this.webView, WebViewClient.ERROR_BAD_URL, "Could not load the url via the SDK.", url);
            }
            return;
        }

        // A file URL returns before this point, so the listener gets only the error, and neither
        // showLoading nor the superclass runs.
        if (this.pageListener != null)
        {
            this.pageListener.onPageStarted(view, url, favicon);
        }

        showLoading();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        AppLog.error("JPWebViewClient",
                "onReceivedError" + errorCode + ":" + description);
        AppLog.verbose("JPWebViewClient", " in " + failingUrl);

        if (this.pageListener != null)
        {
            this.pageListener.onReceivedError(view, errorCode, description, failingUrl);
        }

        // The loading indicator is hidden on every error, after the listener has been told.
        hideLoading();
    }

    /**
     * URLs other than ngcore:// and mailto: links are processed in BaseWebViewClient.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean ret = false;

        AppLog.verbose("JPWebViewClient",
                "webView.shouldOverrideUrlLoading=" + url);

        // Lets the page listener handle the URL first.
        if (this.pageListener != null)
        {
            // A listener returning true claims the URL: it is consumed here, and none of the
            // handling below runs.
            if (this.pageListener.shouldOverrideUrl(view, url))
            {
                // Does nothing.
                return true;
            }
        }

        if (url != null && url.startsWith("ngcore://"))
        {
            try
            {
                handleNgcoreCommand(view, url);
            }
            catch (SDKException e)
            {
                // Note: Unexpected exception is found in handling of NGCore command.
                AppLog.warn("JPWebViewClient",
                        "Unexpected exception is found.",
                        e);
            }
            AppLog.verbose("JPWebViewClient",
                    "shouldOverrideUrlLoading return true `" + url);
            // Does nothing.
            ret = true;
        }
        else if (url.startsWith("mailto:"))
        {
            handleMailtoLink(url);
            // Does nothing.
            ret = true;
        }
        else
        {
            AppLog.verbose("JPWebViewClient",
                    "shouldOverrideUrlLoading delegate to super" + url);
            // All remaining URLs are left to BaseWebViewClient to decide.
            ret = super.shouldOverrideUrlLoading(view, url);
        }
        return ret;
    }
}
