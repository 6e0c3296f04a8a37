/*
 * Checks a user's age band before purchases by chaining server calls and dialogs, all reporting
 * through one stored Callback. start stores the callback and rejects a session with no access
 * token. It then calls checkCachedUser, which reports verified from the static cache or fetches
 * the user's current limit. A temporary limit opens showAgeVerification, and a chosen level goes
 * to confirmAge and, on OK, to requestPurchaseLimit; cancelling the confirm dialog reopens the
 * selection. A non-temporary fetch result or a successful update adds the access token to the
 * static verifiedUserIds set, so later flows for the same token skip the server.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitGetCallback;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitGetRequester;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitGetResult;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitSetCallback;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitSetParams;
import com.ralnevan.android.shellappsdk.request.UserPurchaseLimitSetRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmButtonsCallback;

import java.util.HashSet;
import java.util.Set;

public class UserPurchaseLimitFlow {

    /**
     * Must be set by start before any other step runs, since each step reports through it without
     * a null check; being a single field, a second start replaces the callback for any pending
     * step.
     */
    Callback callback;

    RalnevanWebView webView;

    public UserPurchaseLimitFlow(final RalnevanWebView webView) {
        this.webView = webView;
    }

    /**
     * Runs after a level is picked. OK sends that level to the server, while cancel goes back to
     * the age selection dialog instead of ending the flow.
     */
    private void confirmAge(final UserPurchaseLimitLevel level) {
        showAgeDialog(level, new ConfirmButtonsCallback() {
            @Override
            public void onPositive() {
                requestPurchaseLimit(level);
            }

            @Override
            public void onNegative() {
                showAgeVerification();
            }
        });
    }

    /**
     * Shows the label from getAgeLabel followed by a confirmation question in a two-button dialog
     * whose answer goes to confirmCallback.
     */
    private void showAgeDialog(final UserPurchaseLimitLevel level, final ConfirmButtonsCallback confirmCallback) {

        final Activity activity = (Activity) getWebView().getContext();
        // The cast above requires the web view to have an Activity context. A finishing activity
        // cannot host the dialog, so this counts as a negative answer, which leads to
        // showAgeVerification and, with the activity still finishing, ends in onDenied.
        if (activity.isFinishing()) {
            AppLog.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            confirmCallback.onNegative();
        } else {

            String age = getAgeLabel(level);
            String message = age + " でよろしいですか？";

            RalnevanContext ralnevanContext = getRalnevanContext();
            ralnevanContext.getWidgetManager().showTwoButtonConfirm(
                    activity,
                    "年齢確認",
                    message,
                    "OK",
                    "キャンセル",
                    confirmCallback
            );

        }
    }

    private RalnevanWebView getWebView() {
        return webView;
    }

    /**
     * Sends the chosen level to the server. If building the params throws, nothing is sent and the
     * error goes to onException; on success the token is cached before onVerified.
     */
    final void requestPurchaseLimit(final UserPurchaseLimitLevel level) {

        UserPurchaseLimitSetRequester requester = new UserPurchaseLimitSetRequester(getRalnevanContext(),
                getRalnevanSession());

        UserPurchaseLimitSetParams params;
        try {
            params = new UserPurchaseLimitSetParams(getRalnevanContext(), getRalnevanSession(), level);
        } catch (Exception e) {
            callback.onException(e);
            return;
        }

        requester.update(
                params,
                new UserPurchaseLimitSetCallback() {
                    @Override
                    public void onSuccess() {
                        // The cache key is the access token, so a new token for the same user is
                        // checked again.
                        verifiedUserIds.add(getRalnevanSession().getAccessToken());
                        callback.onVerified();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        callback.onApiError(error);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        callback.onException(e);
                    }
                });

    }

    private RalnevanContext getRalnevanContext() {
        return this.webView.getRalnevanContext();
    }

    /**
     * NONE and any level not listed fall through to the 18-and-over label.
     */
    private static String getAgeLabel(UserPurchaseLimitLevel level) {
        final String ageLabel;
        switch (level) {
            case LOW:
                ageLabel = "16〜17歳";
                break;
            case HIGH:
                ageLabel = "15歳以下";
                break;
            case NONE:
            default:
                ageLabel = "18歳以上";
                break;
        }
        return ageLabel;
    }

    final RalnevanSession getRalnevanSession() {
        return this.webView.getRalnevanSession();
    }

    /**
     * Raw static set shared by every flow instance in the process, holding access tokens that
     * passed verification; nothing in this class removes entries.
     */
    static Set verifiedUserIds = new HashSet();

    /**
     * A cache hit reports onVerified without any request. Otherwise a temporary server result
     * opens the age selection dialog, and a non-temporary one is cached and reported as verified.
     */
    private void checkCachedUser() {

        if (verifiedUserIds.contains(getRalnevanSession().getAccessToken())) {
            AppLog.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getAccessToken() + " found on cache");
            callback.onVerified();
            return;
        }

        UserPurchaseLimitGetRequester requester =
                new UserPurchaseLimitGetRequester(getRalnevanContext(), getRalnevanSession());

        requester.fetch(new UserPurchaseLimitGetCallback() {

            @Override
            public void onError(ErrorResponse error) {
                callback.onApiError(error);
            }

            @Override
            public void onSuccess(UserPurchaseLimitGetResult result) {
                boolean isTemporary = result.isTemporary();
                AppLog.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getAccessToken() +
                        " is_temporary = " + isTemporary);

                if (isTemporary) {
                    showAgeVerification();
                } else {
                    verifiedUserIds.add(getRalnevanSession().getAccessToken());
                    callback.onVerified();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onException(e);
            }
        });
    }

    /**
     * Entry point of age selection. A finishing activity or a cancelled dialog ends the flow with
     * onDenied, and a chosen level moves on to the confirm dialog.
     */
    final void showAgeVerification() {

        final Activity activity = (Activity) getWebView().getContext();
        if (activity.isFinishing()) {
            AppLog.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            callback.onDenied();
        } else {
            new AgeVerificationDialog().show(activity, new AgeVerificationListener() {
                @Override
                public void onLevelSelected(UserPurchaseLimitLevel level) {
                    confirmAge(level);
                }

                @Override
                public void onCancelled() {
                    callback.onDenied();
                }
            });
        }
    }

    public void start(Callback c) {

        callback = c;

        // A null access token ends the flow at once with onException, before any cache lookup or
        // request.
        if (getRalnevanSession().getAccessToken() == null) {
            c.onException(new IllegalArgumentException("userId is null"));
            return;
        }

        checkCachedUser();
    }
}
