/*
 * WebView that adds to the inherited bridge setup. It binds the app session, registers ten fixed
 * message-to-handler mappings and sets a rewritten user agent. A later return to visibility counts
 * as a resume event; when the context does not ask for an explicit check, it fires a resume
 * notification. dispatchWindowVisibilityChanged checks that any override of
 * onWindowVisibilityChanged calls through to this class's version.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevan.android.shellappsdk.SuperNotCalledException;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.handlers.OAuthAuthorizeHandler;
import com.ralnevan.android.shellappsdk.handlers.OpenPrivilegedUrlHandler;
import com.ralnevan.android.shellappsdk.handlers.OpenUrlHandler;
import com.ralnevan.android.shellappsdk.handlers.ProvideConfigsHandler;
import com.ralnevan.android.shellappsdk.handlers.PurchaseHandler;
import com.ralnevan.android.shellappsdk.handlers.RevokeTokenHandler;
import com.ralnevan.android.shellappsdk.handlers.ShowDialogHandler;
import com.ralnevan.android.shellappsdk.handlers.ShowPickerHandler;
import com.ralnevan.android.shellappsdk.handlers.ShowSheetHandler;
import com.ralnevan.android.shellappsdk.handlers.SyncHandler;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;

public class RalnevanWebView extends JSBridgingWebView {

    /**
     * True until the first VISIBLE event. That event is the initial show, so it is not treated as
     * a resume.
     */
    private boolean firstVisibility = true;

    private RalnevanSession session;

    /**
     * Reset before each dispatch and set at the end of onWindowVisibilityChanged, so it shows that
     * method ran to its end.
     */
    private boolean superCalled;

    public RalnevanWebView(Context context) {
        super(context);
        if (!isInEditMode()) {
            // The parent constructor has already run its own private initBridge. This separate
            // private method adds the session, the handlers and the user agent.
            initBridge(context);
        }
    }

    public RalnevanWebView(Context context,AttributeSet attrs) {
        super(context,attrs);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    public RalnevanWebView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    /**
     * Each name maps to one class. JSBridge refuses duplicate names, so registering any of these
     * names again elsewhere is refused.
     */
    private void registerJsHandlers() {
        registerHandler("ralnevan.provideConfigs",ProvideConfigsHandler.class);
        registerHandler("ralnevan.oauth.invokeAuthorizationProcess",OAuthAuthorizeHandler.class);
        registerHandler("ralnevan.oauth.invokeDisconnectProcess",ShowDialogHandler.class);
        registerHandler("ralnevan.oauth.invokeLogoutProcess",ShowPickerHandler.class);
        registerHandler("ralnevan.oauth.sessionStateChange",SyncHandler.class);
        registerHandler("ralnevan.oauth.revokeToken",RevokeTokenHandler.class);
        registerHandler("ralnevan.ui.invokeWidgetServiceProcess",ShowSheetHandler.class);
        registerHandler("ralnevan.ui.openURLInBrowser",OpenUrlHandler.class);
        registerHandler("ralnevan.ui.openURLInPrivilegedWebView",OpenPrivilegedUrlHandler.class);
        registerHandler("ralnevan.ui.invokeInAppPurchaseProcess",PurchaseHandler.class);
    }

    private void initBridge(Context context) {
        // The session must be assigned before setUserAgentString, which writes the user agent into
        // it.
        session = RalnevanSession.getInstance(context.getApplicationContext());
        registerJsHandlers();
        this.setUserAgentString(this.getSettings().getUserAgentString());
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility){
        this.superCalled = false;
        super.dispatchWindowVisibilityChanged(visibility);
        // Throw exception if it does not call super.onWindowVisibilityChanged(visibility)
        if (!superCalled) {
            // Thrown when a subclass override skips super.onWindowVisibilityChanged, because the
            // flag then stays false.
            throw new SuperNotCalledException(this.getClass().getSimpleName()
                            + " did not call through to super.onWindowVisibilityChanged(int)");
        }
    }

    public RalnevanSession getRalnevanSession() {
        return this.session;
    };

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // setRalnevanContext must be called before the second VISIBLE event, because the context
        // is read without a null check.
        if (visibility == View.VISIBLE) {
            if (firstVisibility) {
                firstVisibility = false;
            } else if (!this.getRalnevanContext().isNeedExplicitCheckRalnevanNotification()) {
                // if isNeedExplicitCheckRalnevanNotification=false, treat as resume event auto
                AppLog.info("RalnevanWebView",
                                "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(RESUME)");
                RalnevanNotification.notifyIfNeeded(this.getRalnevanContext(),this,RalnevanNotification.Event.RESUME);
            }
        }
        this.superCalled = true;
    }

    /*
     * Sets the user agent built by UserAgentConfig from the given one on the web view settings
     * and on the session.
     */
    public void setUserAgentString(String userAgent) {
        // Rejects null or empty input. The string is passed through UserAgentConfig, and the
        // result goes to both the WebView settings and the session so the two match.
        if (TextUtils.isEmpty(userAgent))
            throw new IllegalArgumentException("userAgent should not be null nor empty");
        userAgent = UserAgentConfig.getInstance().getUserAgent(userAgent);
        this.getSettings().setUserAgentString(userAgent);
        this.session.setUserAgent(userAgent);
    }
}
