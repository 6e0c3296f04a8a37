/*
 * Handles the bridge call that authorizes the web page's app by choosing a flow from the "prompt"
 * parameter and from the tracker's login and connection flags. Each flow is a new BridgeHandler
 * built for this call and given the same web view, params and callback, so the flow that ends the
 * chain sends the reply. LoginAndConnectFlow chains a session token fetch, a consent dialog and a
 * token exchange. ConnectFlow shows only a connect dialog. ImmediateFlow asks for authorization
 * without UI and, when started for "consent", may pass the call on to either of the other flows.
 * In this file every change to the session or its tracker is followed by session.dispose().
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.request.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.request.AuthorizationCallback;
import com.ralnevan.android.shellappsdk.request.AuthorizationRequest;
import com.ralnevan.android.shellappsdk.request.AuthorizationResponse;
import com.ralnevan.android.shellappsdk.request.ConnectRequester;
import com.ralnevan.android.shellappsdk.request.ConnectRequester.ConnectCallback;
import com.ralnevan.android.shellappsdk.request.ConnectRequester.ConnectParams;
import com.ralnevan.android.shellappsdk.request.ConnectRequester.ConnectResult;
import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.ImmediateAuthorizationRequester;
import com.ralnevan.android.shellappsdk.request.ImmediateAuthorizationRequester.ImmediateAuthorizationCallback;
import com.ralnevan.android.shellappsdk.request.ImmediateAuthorizationRequester.ImmediateAuthorizationParams;
import com.ralnevan.android.shellappsdk.request.ImmediateAuthorizationRequester.ImmediateAuthorizationResult;
import com.ralnevan.android.shellappsdk.request.SessionRequester;
import com.ralnevan.android.shellappsdk.request.SessionCallback;
import com.ralnevan.android.shellappsdk.request.SessionRequest;
import com.ralnevan.android.shellappsdk.request.SessionResponse;
import com.ralnevan.android.shellappsdk.request.SessionTokenRequester;
import com.ralnevan.android.shellappsdk.request.SessionTokenCallback;
import com.ralnevan.android.shellappsdk.request.SessionTokenRequest;
import com.ralnevan.android.shellappsdk.request.SessionTokenResponse;
import com.ralnevan.android.shellappsdk.session.EventTracker;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthAuthorizeHandler extends BridgeHandler {

    /**
     * Runs three server steps in strict order, each started from the previous step's success
     * callback: fetchSessionToken fills kid and secret, openAuthDialog uses kid and fills result
     * and idToken, exchangeToken sends all three, and finishLogin replies with result. Any error
     * or failure in a step sends one error reply and stops the chain, so the fields of later steps
     * stay unset.
     */
    static class LoginAndConnectFlow extends BridgeHandler {
        final OAuthAuthorizeHandler owner;
        /**
         * Parameters from the consent response. finishLogin turns them into the reply, so they are
         * saved before exchangeToken is started.
         */
        Map result;
        /**
         * Key id and key copied from the session token response. kid is used by openAuthDialog,
         * and both are used by exchangeToken.
         */
        String kid;
        String secret;
        /**
         * ID token from the consent response, forwarded to the session exchange.
         */
        String idToken;

        LoginAndConnectFlow(final OAuthAuthorizeHandler owner) {
            this.owner = owner;
        }

        /**
         * First step. Only on success does it record kid and secret and then open the dialog,
         * because AuthorizationRequest.create needs kid. Server errors reply with the error code
         * and description. Thrown failures reply with internal_error and the throwable's text.
         */
        private void fetchSessionToken() {
            SessionTokenRequester tokenRequester = new SessionTokenRequester(getRalnevanContext(), getSession());
            tokenRequester.request(new SessionTokenRequest(getRalnevanContext(), getSession()),
                    new SessionTokenCallback() {
                        @Override
                        public void onError(final ErrorResponse response) {
                            getCallback().send(ShellUtils.errorJson(response.getError(), response.getErrorDescription()));
                        }

                        @Override
                        public void onSuccess(final SessionTokenResponse response) {
                            kid = response.getKid();
                            secret = response.getKey();
                            openAuthDialog();
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            getCallback().send(ShellUtils.errorJson("internal_error", t.toString()));
                        }
                    });
        }

        /**
         * Second step. The web view's context must be an Activity, or the cast fails. The consent
         * request is built from the original call params plus kid.
         */
        final void openAuthDialog() {
            Activity activity = (Activity) getWebView().getContext();
            AuthorizationConsentRequester authRequester
                    = new AuthorizationConsentRequester(getRalnevanContext(), getSession());
            authRequester.launchAuthorization(activity,
                    AuthorizationRequest.create(getRalnevanContext(), getParams(), kid),
                    new AuthorizationCallback() {
                        @Override
                        public void onSuccess(final AuthorizationResponse response) {
                            // result and idToken are read by later steps, so they are stored
                            // before exchangeToken is called.
                            result = response.getParams();
                            idToken = response.getIdToken();
                            RalnevanSession session = getSession();
                            // Stores the access token as the pending payload and also stores the
                            // new session state. The session is disposed before the notification
                            // helpers fetch it again.
                            session.setPendingPayload(response.getAccessToken());
                            session.setSessionState(response.getSessionState());
                            session.dispose();
                            LoginUtils.updateRemoteNotificationToken(getRalnevanContext(), getSession());
                            LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);
                            exchangeToken();
                        }

                        @Override
                        public void onErrorResponse(final ErrorResponse response) {
                            // Unlike the other steps, a consent error replies with the full
                            // response parameter map instead of a rebuilt error/description pair.
                            JSONObject payload = ShellUtils.mapToJson(response.getParams());
                            getCallback().send(payload);
                        }

                        @Override
                        public void onException(final Throwable t) {
                            getCallback().send(ShellUtils.errorJson("internal_error", t.toString()));
                        }
                    });
        }

        /**
         * Third step. Sends the kid, secret and idToken gathered by the first two steps.
         */
        final void exchangeToken() {
            SessionRequester sessionRequester = new SessionRequester(getRalnevanContext(), getSession());
            sessionRequester.request(new SessionRequest(getRalnevanContext(), getSession(),
                    kid, secret, idToken),
                    new SessionCallback() {
                        @Override
                        public void onError(final ErrorResponse response) {
                            getCallback().send(ShellUtils.errorJson(response.getError(), response.getErrorDescription()));
                        }

                        @Override
                        public void onSuccess(final SessionResponse response) {
                            RalnevanSession session = getSession();
                            session.setSessionState(response.getSessionState());
                            // The session's access token is taken from the response subject, not
                            // from an access token field.
                            session.setAccessToken(response.getSubject());
                            session.dispose();

                            // Cookies are applied for the response URL and also stored through the
                            // context's HTTP helper, both before finishLogin replies.
                            CookieUtils.setCookies(response.getUrl(), response.getCookies());
                            CookieUtils.storeCookies(response.getUrl(),
                                    response.getCookies(), getRalnevanContext().getHttpHelper());

                            finishLogin();
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            getCallback().send(ShellUtils.errorJson("internal_error", t.toString()));
                        }
                    });
        }

        /**
         * Last step. Marks the tracker logged in and connected, then replies with the consent
         * parameters plus session_state.
         */
        final void finishLogin() {
            LoginUtils.checkOrphanedReceipt((RalnevanWebView) getWebView());

            RalnevanSession session = getSession();
            EventTracker tracker = session.getTracker();
            tracker.setLoginState(true, true);
            session.dispose();

            JSONObject payload = ShellUtils.mapToJson(result);
            try {
                // session_state is read from the session as updated by exchangeToken, not from the
                // consent response. If put throws, the error is rethrown unchecked and no reply is
                // sent.
                payload.put("session_state", session.getSessionState());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            getCallback().send(payload);
        }

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params,
                           final ApiCallback callback) {
            super.handle(webView, params, callback);

            fetchSessionToken();
        }
    }

    /**
     * Requests authorization without a dialog and sorts the outcome. With immediate false, every
     * outcome other than a thrown failure is sent back as its parameters. With immediate true,
     * respond reads the tracker after the outcome is recorded and may instead start
     * LoginAndConnectFlow or ConnectFlow with the same web view, params and callback.
     */
    static class ImmediateFlow extends BridgeHandler {
        final OAuthAuthorizeHandler owner;

        /**
         * True when started for prompt "consent" and false for prompt "none".
         */
        private boolean immediate;
        public ImmediateFlow(final OAuthAuthorizeHandler owner, boolean immediate) {
            this.owner = owner;
            this.immediate = immediate;
        }

        /**
         * Only two error codes change the tracker: login_required sets login state (false, false)
         * and consent_required sets (true, false). Any other error leaves the tracker and session
         * unchanged.
         */
        private void handleRequirement(ErrorResponse response) {
            EventTracker tracker = getSession().getTracker();
            String error = response.getError();
            if ("login_required".equals(error)) {
                tracker.setLoginState(false, false);
                getSession().dispose();
            } else if ("consent_required".equals(error)) {
                tracker.setLoginState(true, false);
                getSession().dispose();
            }
        }

        /**
         * Example with immediate true: a consent_required error sets login state (true, false). If
         * the tracker then reports logged in but not connected, ConnectFlow shows the connect
         * dialog instead of replying here. When both flags are true, or when the tracker reports
         * connected but not logged in, the code falls through to a direct reply.
         */
        private void respond(Map params) {
            if (immediate) {
                EventTracker tracker = getSession().getTracker();
                if (!tracker.isLoggedIn() && !tracker.isConnected()) {
                    new LoginAndConnectFlow(owner).handle(getWebView(), getParams(), getCallback());
                } else if (tracker.isLoggedIn() && !tracker.isConnected()) {
                    new ConnectFlow(owner).handle(getWebView(), getParams(), getCallback());
                } else {
                    getCallback().send(ShellUtils.mapToJson(params));
                }
            } else {
                getCallback().send(ShellUtils.mapToJson(params));
            }
        }

        /**
         * On success it first marks the tracker logged in and connected. It then checks the result
         * against the stored state, and can still turn it into a login_required error.
         */
        private void runLogin() {
            ImmediateAuthorizationRequester authRequester
                    = new ImmediateAuthorizationRequester(getRalnevanContext(), getSession());
            authRequester.requestAuthorization(
                    ImmediateAuthorizationParams.fromJson(getRalnevanContext(), getParams()),
                    new ImmediateAuthorizationCallback() {
                        @Override
                        public void onSuccess(final ImmediateAuthorizationResult response) {
                            markLoggedIn();
                            final RalnevanSession session = getSession();
                            String sessionState = session.getSessionState();
                            // This check is skipped when no session state is stored yet. Example:
                            // a stored "abc" against a response "xyz" logs out first, then reports
                            // a made-up login_required error once logout completes.
                            if (sessionState != null && !sessionState.equals(response.getSessionState())) {
                                AppLog.debug("OAuthAuthorizationProcess", "session_state has changed, so clear session");
                                LoginUtils.logout(getRalnevanContext(), session, true,
                                        new LoginCallback() {
                                            @Override
                                            public void onComplete() {
                                                // The made-up error map passes through
                                                // handleRequirement, so the tracker is reset to
                                                // (false, false) right after markLoggedIn set (true,
                                                // true). respond then routes by the reset flags.
                                                Map params = ShellUtils.jsonToMap(ShellUtils.errorJson("login_required", "session_state has changed"));
                                                ErrorResponse errorResponse = new ErrorResponse(params);
                                                handleRequirement(errorResponse);
                                                respond(params);
                                            }
                                        });
                            } else if (getSession().getAccessToken() == null) {
                                // A null access token gets the same login_required handling, but
                                // without logging out first.
                                AppLog.warn("OAuthAuthorizationProcess",
                                        "Login was successful, but userId have not been persisted. " +
                                                "In most case this is caused by app being killed during browser login.");
                                Map params = ShellUtils.jsonToMap(ShellUtils.errorJson("login_required", "userId is not set"));
                                ErrorResponse errorResponse = new ErrorResponse(params);
                                handleRequirement(errorResponse);
                                respond(params);
                            } else {
                                // Only this branch stores the new access token and session state
                                // and replies with the server's own parameters.
                                session.setPendingPayload(response.getAccessToken());
                                session.setSessionState(response.getSessionState());
                                session.dispose();

                                LoginUtils.updateRemoteNotificationToken(getRalnevanContext(), getSession());
                                LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                                LoginUtils.checkOrphanedReceipt((RalnevanWebView) getWebView());

                                respond(response.getParams());
                            }
                        }

                        @Override
                        public void onError(final ErrorResponse response) {
                            // Server errors are recorded on the tracker first, so respond routes
                            // by the updated flags.
                            handleRequirement(response);
                            respond(response.getParams());
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            // Thrown failures skip respond, so even with immediate true no other
                            // flow is started.
                            getCallback().send(ShellUtils.errorJson("internal_error", t.toString()));
                        }
                    });
        }

        private void markLoggedIn() {
            EventTracker tracker = getSession().getTracker();
            tracker.setLoginState(true, true);
            getSession().dispose();
        }

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params,
                           final ApiCallback callback) {
            super.handle(webView, params, callback);
            runLogin();
        }
    }

    /**
     * Shows the connect dialog. On success it stores the returned access token and session state,
     * marks the tracker connected and replies with the dialog's parameters.
     */
    static class ConnectFlow extends BridgeHandler {
        final OAuthAuthorizeHandler owner;
        /**
         * Set in the dialog's success callback before finish reads it.
         */
        Map result;

        ConnectFlow(final OAuthAuthorizeHandler owner) {
            this.owner = owner;
        }

        /**
         * Sets only the connected flag and leaves the logged-in flag as it was.
         */
        final void finish() {
            getSession().getTracker().setConnected(true);
            getSession().dispose();

            JSONObject payload = ShellUtils.mapToJson(result);
            getCallback().send(payload);
        }

        public void showDialog() {
            // The web view's context must be an Activity to host the connect dialog.
            Activity activity = (Activity) getWebView().getContext();
            ConnectRequester connectRequester
                    = new ConnectRequester(getRalnevanContext(), getSession());
            connectRequester.requestConnect(activity, ConnectParams.fromJson(getRalnevanContext(), getParams()),
                    new ConnectCallback() {
                        @Override
                        public void onSuccess(final ConnectResult response) {
                            result = response.getParams();

                            RalnevanSession session = getSession();
                            session.setPendingPayload(response.getAccessToken());
                            session.setSessionState(response.getSessionState());
                            session.dispose();

                            LoginUtils.updateRemoteNotificationToken(getRalnevanContext(), getSession());
                            LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                            finish();
                        }

                        @Override
                        public void onError(final ErrorResponse response) {
                            // Errors reply with the full response parameter map.
                            JSONObject payload = ShellUtils.mapToJson(response.getParams());
                            getCallback().send(payload);
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            getCallback().send(ShellUtils.errorJson("internal_error", t.toString()));
                        }
                    });
        }

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params,
                           final ApiCallback callback) {
            super.handle(webView, params, callback);

            showDialog();
        }
    }

    /**
     * Routes by prompt. "none" runs ImmediateFlow with no hand-off, and "consent" picks a flow
     * from the tracker flags. A missing prompt makes optString return null, so the final reply
     * reads "invalid prompt value = null".
     */
    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        // ensure ServerConfig is prepared
        if (!getSession().isInitialized()) {
            callback.send(ShellUtils.errorJson("internal_error", "ServerConfig is not prepared"));
            return;
        }

        String prompt = params.optString("prompt", null);

        if ("none".equals(prompt)) {
            new ImmediateFlow(OAuthAuthorizeHandler.this, false).handle(webView, params, callback);
            return;
        }

        if ("consent".equals(prompt)) {
            EventTracker tracker = getSession().getTracker();
            boolean isLoggedIn  = tracker.isLoggedIn();
            boolean isConnected = tracker.isConnected();

            // Not logged in and not connected goes straight to the full login. Both logged-in
            // cases first check silently, and respond later decides whether a dialog is still
            // needed.
            if (isLoggedIn == false && isConnected == false) {
                AppLog.debug("OAuthAuthorizationProcess", "login = false, connected = false, so invoke LoginAndConnectFlow");
                new LoginAndConnectFlow(OAuthAuthorizeHandler.this).handle(webView, params, callback);
                return;
            } else if (isLoggedIn == true && isConnected == false) {
                AppLog.debug("OAuthAuthorizationProcess", "login = true, connected = false, so at first invoke ImmediateFlow to check login status");
                new ImmediateFlow(OAuthAuthorizeHandler.this, true).handle(webView, params, callback);
                return;
            } else if (isLoggedIn == true && isConnected == true) {
                AppLog.debug("OAuthAuthorizationProcess", "login = true, connected = true, so invoke ImmediateFlow");
                new ImmediateFlow(OAuthAuthorizeHandler.this, true).handle(webView, params, callback);
                return;
            } else {
                // Reached only when the tracker reports connected but not logged in.
                callback.send(ShellUtils.errorJson("internal_error", "unexpected status"));
                return;
            }
        }

        callback.send(ShellUtils.errorJson("internal_error", "invalid prompt value = " + prompt));
    }
}
