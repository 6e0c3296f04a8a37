/*
 * Drives the sign-in bridge methods under Robolectric through a Host that sends page bridge calls,
 * hands browser intents back, navigates pages and settles pending work into events. Each test gets
 * a fresh Host. Its tracking cookie is set before the configs are provided, and its platform is
 * stopped afterwards. consent() and silent() are the two ways to call invokeAuthorizationProcess.
 * The consent prompt answers only after the browser round trip, while the none prompt answers
 * straight from send. Later tests build on consent() to check what logout, disconnect,
 * session-state change and token revocation leave in the session, its tracker and the platform's
 * user record.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.net.URI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow is registered so that WebViews built during a test are backed by
 * Host.RecordingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class SignInTest {

    private Host host;
    private RalnevanSession session;

    @Before
    public void start() throws Exception {
        host = new Host();
        // Set before provideConfigs; the first test checks that the session reads it back as its
        // tracking cookie, "trk1".
        CookieManager.getInstance().setCookie(host.platform.baseUrl(), "RLNV_TRACKING_S=trk1");
        host.send("ralnevan.provideConfigs", host.configs());
        session = RalnevanSession.getInstance(host.app);
    }

    @After
    public void stop() {
        // JUnit runs this even when a test fails, so every Host's platform is stopped.
        host.platform.stop();
    }

    /** Logs in with consent in the browser; returns the page's answer. */
    private JSONObject consent() throws Exception {
        // A consent prompt has no answer yet, so send gives null. The answer comes after the
        // browser intent is handed back and pending work is settled, and it is picked out of the
        // events by the last request's id.
        assertNull(host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}"));
        host.intent(host.browser());
        return Host.answer(host.lastId, host.settle());
    }

    /**
     * With prompt none the answer comes straight back from send: an error without a session, the
     * tokens with one.
     */
    private JSONObject silent() throws Exception {
        return host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"none\"}");
    }

    @Test
    public void provideConfigsFillsConfigCookiesAndTrackingCookie() throws Exception {
        assertEquals(host.platform.baseUrl(), session.getStore().getConnectOrigin());
        assertEquals("4711", session.getGcmSenderId());
        String cookies = CookieManager.getInstance().getCookie(host.platform.baseUrl());
        // Both SDK cookies must be on the platform origin after provideConfigs; the message shows
        // the whole cookie string when one is missing.
        assertTrue(cookies, cookies.contains("SP_SDK_TYPE=native-android"));
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=12020256"));
        assertEquals("trk1", session.getTrackingCookie());
        // The tracking cookie must also reach what the HTTP helper holds for the origin, not only
        // the WebView cookie store.
        assertTrue(RalnevanContext.getInstance(host.activity()).getHttpHelper()
                .get(new URI(host.platform.baseUrl())).toString().contains("RLNV_TRACKING_S"));
    }

    @Test
    public void silentLoginAnswersTheErrorWithoutSessionAndTheTokensWithIt() throws Exception {
        // Before any login the silent prompt fails with login_required. After consent() the same
        // call returns a code, an access token and the session state the session stored.
        assertEquals("login_required", silent().getString("error"));
        consent();
        JSONObject answer = silent();
        assertNotNull(answer.getString("code"));
        assertNotNull(answer.getString("access_token"));
        assertEquals(session.getSessionState(), answer.getString("session_state"));
    }

    @Test
    public void consentLoginStoresTheSessionAndTurnsPushOn() throws Exception {
        JSONObject answer = consent();
        // Consent goes through the external browser, whose URL the Host records.
        assertTrue(host.browserUrl, host.browserUrl.startsWith(host.platform.baseUrl() + "/connect/authorize?"));
        assertEquals(session.getSessionState(), answer.getString("session_state"));
        assertTrue(session.getTracker().isLoggedIn() && session.getTracker().isConnected());
        assertTrue(RalnevanContext.getInstance(host.activity()).getHttpHelper()
                .get(new URI(host.platform.baseUrl())).toString().contains("RSID"));
        JSONObject user = host.platform.user(session.getAccessToken());
        assertTrue(user.getString("push_token").startsWith("APA91b"));
        assertTrue(user.getBoolean("push_enabled"));
    }

    @Test
    public void connectWhenLoggedInButNotConnectedUsesTheInAppDialog() throws Exception {
        consent();
        // Disconnect keeps the login but drops the connection, so the silent prompt now answers
        // consent_required instead of login_required.
        host.send("ralnevan.oauth.invokeDisconnectProcess", "{}");
        host.navigate(host.page());
        host.settle();
        assertEquals("consent_required", silent().getString("error"));
        assertTrue(session.getTracker().isLoggedIn() && !session.getTracker().isConnected());

        // In that state the consent prompt opens the authorize page in an in-app WebView instead
        // of the browser; navigating it settles the pending answer with fresh tokens.
        assertNull(host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}"));
        assertTrue(host.frontWebView().getUrl(), host.frontWebView().getUrl().contains("/connect/authorize?"));
        host.navigate(host.page());
        JSONObject answer = Host.answer(host.lastId, host.settle());
        assertNotNull(answer.getString("access_token"));
        assertTrue(session.getTracker().isConnected());
    }

    @Test
    public void logoutCanBeCancelledEndsTheSessionAndAllowsANewLogin() throws Exception {
        consent();
        // Kept so the user can still be looked up on the platform after logout clears the token
        // from the session.
        String user = session.getAccessToken();
        host.send("ralnevan.oauth.invokeLogoutProcess", "{}");
        // Closing the logout dialog cancels the request, which answers user_canceled.
        assertTrue(host.tap("ralnevan_sas_dialog_close"));
        assertEquals("user_canceled", Host.answer(host.lastId, host.settle()).getString("error"));

        // The second logout is let through to the page. It answers logged_out, clears the token,
        // logs the tracker out and turns push off for the user, and consent() works again after
        // it.
        host.send("ralnevan.oauth.invokeLogoutProcess", "{}");
        host.navigate(host.page());
        assertEquals("logged_out", Host.answer(host.lastId, host.settle()).getString("status"));
        assertNull(session.getAccessToken());
        assertFalse(session.getTracker().isLoggedIn());
        assertFalse(host.platform.user(user).getBoolean("push_enabled"));

        assertNotNull(consent().getString("session_state"));
    }

    @Test
    public void disconnectEndsTheGamesConnection() throws Exception {
        consent();
        String user = session.getAccessToken();
        host.send("ralnevan.oauth.invokeDisconnectProcess", "{}");
        host.navigate(host.page());
        // Disconnect answers uninstalled and empties the user's connected list on the platform.
        assertEquals("uninstalled", Host.answer(host.lastId, host.settle()).getString("status"));
        assertFalse(session.getTracker().isConnected());
        assertEquals(0, host.platform.user(user).getJSONArray("connected").length());
    }

    @Test
    public void sessionStateChangeAndRevokeTokenDropTheSession() throws Exception {
        consent();
        // Both calls answer an empty JSON object at once and drop the access token; the consent()
        // between them gives a session to drop again.
        assertEquals("{}", host.send("ralnevan.oauth.sessionStateChange", "{}").toString());
        assertNull(session.getAccessToken());
        assertFalse(session.getTracker().isLoggedIn());

        consent();
        assertEquals("{}", host.send("ralnevan.oauth.revokeToken", "{}").toString());
        assertNull(session.getAccessToken());
    }
}
