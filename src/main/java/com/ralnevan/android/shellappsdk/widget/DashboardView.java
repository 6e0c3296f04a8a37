/*
 * Builds the dashboard: a WebView placed inside a layout inflated by resource name, with a footer
 * that holds close and back buttons, the app icon and a progress indicator. The constructor runs
 * initViews once. It creates the WebView through the overridable createWebView, puts it in the
 * holder, looks up the footer views, hides progress and registers the keyboard listener, and only
 * then binds the button clicks. The package-visible webView, footer and backToGameListener fields
 * are read directly by the click and keyboard listener classes. The BACK key and the back button
 * both step through web history, while the close button goes through notifyBackToGame.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * A View for Dashboard features.
 * Basically, this view is composed by SoftKeyboardDetectingFrameLayout.
 * 
 */
public class DashboardView extends SoftKeyboardDetectingFrameLayout
{
    /**
     * Created by createWebView and read directly by the back-click listener and by the BACK key
     * handling.
     */
    WebView webView;
    OnBackToGameClickedListener backToGameListener;
    /**
     * Looked up by resource name, so it stays null if the inflated layout has no such view; the
     * keyboard listener checks for that.
     */
    View footer;
    private RelativeLayout dialogLayout;

    private ImageButton closeButton;
    private ImageButton backButton;
    private LinearLayout progressView;

    public DashboardView(Context context)
    {
        super(context);
        initViews(context);
    }

    /**
     * Resolves an id resource by name in the app's own package. getIdentifier returns 0 when no
     * such id exists, and the findViewById calls that follow then yield null.
     */
    private int findResourceId(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Searches only inside the inflated dialog layout, so it must not be called before initViews
     * has inflated it.
     */
    private ImageButton findImageButton(int id)
    {
        return (ImageButton)dialogLayout.findViewById(id);
    }

    /**
     * setLayerType exists only from Honeycomb on, and initViews calls this only after its SDK
     * check, so older devices never reach it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableSoftwareLayer(View v)
    {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Picks the fullscreen translucent theme by default. It switches to the non-fullscreen variant
     * only when the context is an Activity whose window exists and lacks FLAG_FULLSCREEN. For
     * example, a plain application context or a null window keeps the fullscreen theme.
     */
    public static int getDialogTheme(Context context)
    {
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

        Activity activity = null;

        try
        {
            activity = (Activity) context;
        }
        catch (ClassCastException ex)
        {
            // This happens when the context given to this activity is not an
            // instance of Activity.
            AppLog.warn("DashboardView",
                    "Received context is not a activity.",
                    ex);
            return theme;
        }

        // Checks if the Activity is visible or not.
        // If the given Activity is a fullscreen or not.
        if (activity.getWindow() == null)
        {
            AppLog.warn("DashboardView", "Parent activity is not visible.");
        }
        else
        {
            // Any nonzero result of masking the window flags means the host activity hides the
            // status bar.
            boolean isFullscreen =
                    (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

            if (isFullscreen)
            {
                AppLog.debug("DashboardView", "The parent of Dialog is fullscreen.");
            }
            else
            {
                AppLog.debug("DashboardView", "The parent of Dialog is not fullscreen.");
                theme = android.R.style.Theme_Translucent_NoTitleBar;
            }
        }

        return theme;
    }

    private void bindButtons()
    {
        if(closeButton != null)
        {
            closeButton.setOnClickListener(new DashboardCloseClickListener(this));
        }

        if(backButton != null)
        {
            backButton.setOnClickListener(new DashboardBackClickListener(this));
        }
    }

    private void initViews(Context context)
    {
        // Creates the WebView
        webView = createWebView(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            enableSoftwareLayer(webView);
        }

        // The layout is found by name at runtime, and it must be inflated before any findViewById
        // call below because all of them search dialogLayout.
        int layoutId = context.getResources().getIdentifier("ralnevan_sas_dialog", "layout", context.getPackageName());
        dialogLayout = (RelativeLayout)LayoutInflater.from(context).inflate(layoutId, null);


        int holderId = context.getResources().getIdentifier("ralnevan_sas_dialog_webview_holder", "id", context.getPackageName());
        LinearLayout webViewHolder = (LinearLayout) dialogLayout.findViewById(holderId);

        // When the holder id is missing, the WebView is never attached and only a warning is
        // logged.
        if (webViewHolder != null)
        {
            webViewHolder.addView(webView);
        }
        else
        {
            AppLog.warn("DashboardView", "Webview holder is null!!");
        }

        setupFooter(context);
        progressView = (LinearLayout)dialogLayout.findViewById(findResourceId(context, "ralnevan_sas_dialog_progress_view"));
        // INVISIBLE keeps the progress view's layout space while it is hidden, until showProgress
        // makes it visible.
        hideProgress();

        // The base class reports keyboard changes from onMeasure, so this listener is set before
        // the layout is added and measured.
        setListener(new DashboardKeyboardListener(this));
        this.addView(dialogLayout);

        // Binding runs after setupFooter because that is where closeButton and backButton get
        // assigned; a null button is skipped.
        bindButtons();
    }

    /**
     * Does nothing when no listener has been set; the close button's click listener calls this.
     */
    final void notifyBackToGame()
    {
        if (backToGameListener != null)
        {
            backToGameListener.onBackToGameClicked(this);
        }
    }

    private void setupFooter(Context context)
    {
        this.footer = this.dialogLayout.findViewById(findResourceId(context, "ralnevan_sas_dialog_footer"));
        this.closeButton = findImageButton(findResourceId(context, "ralnevan_sas_dialog_close"));
        this.backButton = findImageButton(findResourceId(context, "ralnevan_sas_dialog_back"));
        // The back button starts disabled, and only setBackButtonEnabled changes that later.
        backButton.setEnabled(false);

        ImageView gameIconImage =
            (ImageView)this.dialogLayout.findViewById(findResourceId(context, "ralnevan_sas_dialog_game_icon"));
        // The icon comes from the host application's own ApplicationInfo through the package
        // manager.
        if (gameIconImage != null)
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            Drawable icon = pm.getApplicationIcon(ai);
            gameIconImage.setImageDrawable(icon);
        }
    }

    /**
     * You can override this method to change the WebView implementation.
     * 
     * @param context
     * @return WebView instance that will be used in this view.
     */
    protected WebView createWebView(Context context)
    {
        return new DashboardWebView(context);
    }

    public void showProgress()
    {
        if(this.progressView != null)
        {
            this.progressView.setVisibility(VISIBLE);
        }
    }

    public void hideProgress()
    {
        if(this.progressView != null)
        {
            this.progressView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Consumes only a BACK key-down while this view is shown and the WebView has history. Every
     * other event, including BACK with no history, goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_BACK:
                if (isShown())
                {
                    if (webView.canGoBack())
                    {
                        // If the user pushes the BACK key, the WebView goes back.
                        webView.goBack();
                        return true;
                    }
                }
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public WebView getWebView()
    {
        return webView;
    }

    public void setBackButtonEnabled(boolean enabled)
    {
        this.backButton.setEnabled(enabled);
    }

    public void setOnBackToGameClickedListener(OnBackToGameClickedListener listener)
    {
        backToGameListener = listener;
    }
}
