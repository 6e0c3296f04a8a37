/*
 * Holds the SDK's shared services in one lazily created instance: the application context,
 * callback receiver, dialog controller, HTTP helper, credential store, device info and billing
 * controller. The first Activity passed to getInstance builds everything; later calls return that
 * same object and ignore their argument, so the components reach one another through the getters
 * here.
 */
package com.ralnevan.android.shellappsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.ralnevan.android.shellappsdk.util.DeviceInfo;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import jp.obtarel.nbpfshellappsdk.http.util.HttpHelper;

public class RalnevanContext {
    private static RalnevanContext instance = null;
    private DeviceInfo applicationInfo;
    private CallbackIntentReceiver callbackIntentReceiver;
    private AppConfig credentialStore;
    private HttpHelper httpHelper;
    private Context context;
    private BillingController billingController;
    private boolean needExplicitCheckRalnevanNotification;
    private ConfirmDialogController widgetManager;

    /**
     * Keeps the application context rather than the Activity, though DeviceInfo is given the
     * Activity itself.
     */
    private RalnevanContext(Activity activity) {
        this.context = activity.getApplicationContext();
        this.callbackIntentReceiver = new CallbackIntentReceiver();
        this.widgetManager = new ConfirmDialogController();
        this.httpHelper = new HttpHelper(this.context);
        this.credentialStore = new AppConfig();
        this.applicationInfo = new DeviceInfo(activity);
        // Built last, so every other field is already assigned when the billing controller
        // receives this.
        this.billingController = new BillingController(this);
        this.needExplicitCheckRalnevanNotification = false;
    }

    /**
     * The Activity argument is read only when no instance exists yet; after the first call it has
     * no effect.
     */
    public static RalnevanContext getInstance(Activity activity) {
        if (instance == null) {
            instance = new RalnevanContext(activity);
        }
        return instance;
    }

    public static String getSdkVersion() {
        return UserAgentConfig.getInstance().getVersion();
    }

    public Context getContext() {
        return this.context;
    }

    public void openInBrowser(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Browser.EXTRA_APPLICATION_ID tags the view request with this app's package name, which
        // lets a browser reuse one window for later links from the same app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.applicationInfo.getPackageName());
        activity.startActivity(intent);
    }

    public AppConfig getCredentialStore() {
        return this.credentialStore;
    }

    public ConfirmDialogController getWidgetManager() {
        return this.widgetManager;
    }

    public HttpHelper getHttpHelper() {
        return this.httpHelper;
    }

    public DeviceInfo getApplicationInfo() {
        return this.applicationInfo;
    }

    public Long getCurrentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1; the result is boxed into a Long.
        return System.currentTimeMillis() / 1000;
    }

    public BillingController getBillingController() {
        return this.billingController;
    }

    public CallbackIntentReceiver getCallbackIntentReceiver() {
        return this.callbackIntentReceiver;
    }

    public boolean isNeedExplicitCheckRalnevanNotification() {
        return this.needExplicitCheckRalnevanNotification;
    }

    /**
     * Writes both values into the shared AppConfig; nothing here checks them for null or empty.
     */
    public void setClientCredentials(String clientID, String clientSecret) {
        this.credentialStore.setClientId(clientID);
        this.credentialStore.setClientSecret(clientSecret);
    }

    public void setNeedExplicitCheckRalnevanNotification(boolean needExplicitCheckRalnevanNotification) {
        this.needExplicitCheckRalnevanNotification = needExplicitCheckRalnevanNotification;
    }
}
