package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.billing.PurchaseCallback;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.billing.BillingResponseCodes;
import com.ralnevan.android.shellappsdk.remotenotification.GcmRegistrar;
import com.ralnevan.android.shellappsdk.remotenotification.RegistrationCallback;
import com.ralnevan.android.shellappsdk.session.EventTracker;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

/**
 * Utility methods used during login and logout.
 */
public class LoginUtils {
    /**
     * Update the remote notification token, registering with GCM first if no registration id is stored.
     *
     * @param ralnevanContext The Ralnevan context.
     * @param session The Ralnevan session.
     */
    public static void updateRemoteNotificationToken(final RalnevanContext ralnevanContext, final RalnevanSession session) {
        final GcmRegistrar registrar = new GcmRegistrar(ralnevanContext);
        String registrationId = registrar.getRegistrationId();
        final RemoteNotification remote = new RemoteNotification(ralnevanContext, session);
        // An empty stored id means no GCM registration yet; the id must be non-null, since isEmpty
        // is called on it.
        if (!registrationId.isEmpty()) {
            remote.updateRemoteNotificationToken(registrationId, new TokenCallback());
        } else {
            registrar.register(session.getGcmSenderId(), new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    // The success callback carries no id, so it is read back from the registrar
                    // after registering.
                    String id = registrar.getRegistrationId();
                    remote.updateRemoteNotificationToken(id, new TokenCallback());
                }
                @Override
                public void onFailure(Throwable throwable) {
                    // Failure is only logged, and the server-side token is left unchanged.
                    AppLog.error("LoginUtils", "Error on GCM registration", throwable);
                }
            });
        }
    }

    /**
     * Set whether remote notifications are enabled.
     *
     * @param ralnevanContext The Ralnevan context.
     * @param session The Ralnevan session.
     * @param enabled Whether remote notifications are enabled.
     */
    public static void setRemoteNotifications(final RalnevanContext ralnevanContext, final RalnevanSession session, final boolean enabled) {
        RemoteNotification remote = new RemoteNotification(ralnevanContext, session);
        // The result is only logged; callers get no completion signal.
        remote.setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onError(RalnevanError ralnevanError) {
                AppLog.error("LoginUtils", ralnevanError.toString());
            }

            @Override
            public void onSuccess() {
                AppLog.verbose("LoginUtils", "Updated remote notification config: " + enabled);
            }
        });
    }

    /**
     * Log out of the session, disabling remote notifications first if logged in.
     *
     * @param ralnevanContext The Ralnevan context.
     * @param session The Ralnevan session.
     * @param softLogout Whether to also clear the access token, the session state and the cookies.
     * @param loginCallback Called when the logout has completed.
     */
    public static void logout(final RalnevanContext ralnevanContext, final RalnevanSession session, final boolean softLogout, final LoginCallback loginCallback) {
        EventTracker tracker = session.getTracker();
        // When not logged in there is no server request; the session is cleared and the callback
        // runs before returning.
        if (!tracker.isLoggedIn()) {
            clearSession(ralnevanContext, session, softLogout);
            loginCallback.onComplete();
            return;
        }
        // Logged-out state is set before the asynchronous request, so it already holds while the
        // request is in flight; clearSession repeats these steps afterwards.
        if (softLogout) {
            tracker.setAuthorized(false);
            session.clearSessionState();
            session.setAccessToken(null);
        }
        tracker.setLoggedIn(false);
        session.dispose();
        RemoteNotification remote = new RemoteNotification(ralnevanContext, session);
        // Both outcomes clear the session and complete, so a failed notification update never
        // blocks logout.
        remote.setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onError(RalnevanError ralnevanError) {
                AppLog.error("LoginUtils", ralnevanError.toString());
                clearSession(ralnevanContext, session, softLogout);
                loginCallback.onComplete();
            }

            @Override
            public void onSuccess() {
                AppLog.verbose("LoginUtils", "Updated remote notification config: false");
                clearSession(ralnevanContext, session, softLogout);
                loginCallback.onComplete();
            }
        });
    }

    /**
     * Check for purchase receipts that have not been processed yet.
     *
     * @param webView The webview used by the billing handler.
     */
    public static void checkOrphanedReceipt(RalnevanWebView webView) {
        // Results are only logged; nothing reaches the caller and onFinish does nothing.
        PurchaseController billingHandler = new PurchaseController(webView, null);
        billingHandler.restoreOrphanedPurchases(new PurchaseCallback() {
            @Override
            public void onSuccess() {
                AppLog.info("LoginUtils", "doCheckOrphanedReceipt: success");
            }
            @Override
            public void onError(int errorCode) {
                AppLog.error("LoginUtils", "doCheckOrphanedReceipt: error: " + BillingResponseCodes.describe(errorCode));
            }
            @Override
            public void onException(Throwable throwable) {
                AppLog.error("LoginUtils", "doCheckOrphanedReceipt: exception: " + throwable.toString());
            }
            @Override
            public void onCancel() {
                AppLog.info("LoginUtils", "doCheckOrphanedReceipt: already processed");
            }
            @Override
            public void onFinish() { }
        });
    }

    /**
     * Clear the session.
     *
     * @param ralnevanContext The Ralnevan context.
     * @param session The Ralnevan session.
     * @param softLogout Whether to also clear the access token, the session state and the cookies of the connect origin.
     */
    static void clearSession(RalnevanContext ralnevanContext, RalnevanSession session, boolean softLogout) {
        EventTracker tracker = session.getTracker();
        if (softLogout) {
            tracker.setAuthorized(false);
            session.clearSessionState();
            session.setAccessToken(null);
        }
        tracker.setLoggedIn(false);
        // The pending payload is dropped on every logout, soft or not.
        session.setPendingPayload(null);
        session.dispose();
        // Cookie clearing runs last, after dispose, and only for a soft logout; both calls use the
        // connect origin from the store.
        if (softLogout) {
            String origin = session.getStore().getConnectOrigin();
            CookieUtils.clearCookies(origin);
            CookieUtils.expireCookies(origin, ralnevanContext.getHttpHelper());
        }
    }
}
