package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * The Dialog class for Dashboard.
 * 
 */
public class WidgetDialog extends Dialog
{
    boolean loadRequested;
    DashboardView dashboard;

    private WidgetWebViewClient client;
    private ConfirmWebChromeClient chromeClient;
    
    private RalnevanContext ralnevanContext;

    /**
     * An initialization method of the class.
     * 
     * @param parent
     * @param ralnevanContext
     */
    public WidgetDialog(Activity parent, RalnevanContext ralnevanContext)
    {
        super(parent, DashboardView.getDialogTheme(parent));
        setOwnerActivity(parent);
        this.ralnevanContext = ralnevanContext;
        setupWebView();

        onInit();
    }

    private void onInit()
    {
    }

    private void setupWebView()
    {
        // Get the OwnerActivity (= parent activity) of this dialog. Keep in mind
        // that getOwnerActivity() returns null if setOwnerActivity() is not
        // called in the construction.
        Activity parent = getOwnerActivity();

        // Check the OwnerActivity before continuing the process.
        if (parent == null)
        {
            AppLog.error("WidgetDialog",
                    "Failed to initialize WidgetDialog due to an internal error.");
            return;
        }

        // Creates the DashboardView
        dashboard = new DashboardView(parent);
        dashboard.setOnBackToGameClickedListener(new WidgetBackToGameListener(this));
        
        client = new WidgetWebViewClient(dashboard.getWebView(), this.ralnevanContext,
                new WidgetWebListener(this));

        dashboard.getWebView().setWebViewClient(client);
        chromeClient = new ConfirmWebChromeClient();
        dashboard.getWebView().setWebChromeClient(chromeClient);

        AppLog.debug("WidgetDialog", "mwebviewclient init");

        setContentView(dashboard, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * clear history
     */
    public void clearHistory()
    {
        dashboard.getWebView().clearHistory();
    }

    /**
     * Loads the given URL.
     * 
     * @param url
     */
    public void loadUrl(String url)
    {
        this.loadUrl(url, null);
    }

    /**
     * Loads the given URL with a listener.
     * 
     * @param url
     * @param listener
     */
    public void loadUrl(String url, WebViewEventListener listener)
    {
        client.loadUrl(url, listener);
        loadRequested = true;
    }

    public WebView getWebView()
    {
        return dashboard.getWebView();
    }

    public void setUserAgent(String agent)
    {
        dashboard.getWebView()
                .getSettings()
                .setUserAgentString(
                        agent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // If the dialog is shown, the dashboard handles the key event first.
        // Otherwise the event is processed by the dialog itself.
        if (this.isShowing() && dashboard.dispatchKeyEvent(event))
        {
            return true;
        }
        else
        {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setCanceledOnTouchOutside(false);
    }
}
