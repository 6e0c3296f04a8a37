/*
 * Calls two SDK entry points directly rather than through page messages: the ad launch-event
 * report and the debug session expiry. Each test first sends configs through the host, collects
 * callback outcomes as strings in results, and calls host.settle so pending requests can finish
 * before it checks them. The launch test shows that the report needs a tracking cookie and that a
 * second report is answered from a kept result. The expiry test logs in through the browser first,
 * then checks the server no longer treats the user as logged in.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.AdEventReporter;
import com.ralnevan.android.shellappsdk.api.DebugHelper;
import com.ralnevan.android.shellappsdk.api.LaunchEvent;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's public calls that no page message reaches: the ad launch event and session expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PublicCallsTest {

    private Host host;
    private RalnevanContext context;
    private RalnevanSession session;
    /**
     * Callback outcomes in arrival order, shared by success and error callbacks.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void start() {
        host = new Host();
        context = RalnevanContext.getInstance(host.activity());
        session = RalnevanSession.getInstance(host.app);
    }

    @After
    public void stop() {
        host.platform.stop();
    }

    private void sendLaunchEvent() {
        // A new reporter per call, so the at-once answer to a later launch comes from state kept
        // beyond the reporter instance.
        new AdEventReporter(context, session).sendLaunchEvent(new LaunchEvent(),
                new AdEventReporter.OnSendLaunchEventComplete() {
                    @Override
                    public void onSuccess(boolean launchBrowser, String launchData) {
                        results.add(launchBrowser + " " + launchData);
                    }

                    @Override
                    public void onError(RalnevanError error) {
                        results.add("error " + error.getCode());
                    }
                });
    }

    @Test
    public void launchEventIsReportedOnceAndNeedsTheTrackingCookie() throws Exception {
        host.send("ralnevan.provideConfigs", host.configs());
        sendLaunchEvent();
        // With no tracking cookie the error arrives before any settle, as ILLEGAL_STATE.
        assertEquals("[error " + ErrorMap.ILLEGAL_STATE.getCode() + "]", results.toString());

        // The cookie is set on the platform's base URL, and configs are sent again after it.
        CookieManager.getInstance().setCookie(host.platform.baseUrl(), "RLNV_TRACKING_S=trk1");
        host.send("ralnevan.provideConfigs", host.configs());
        results.clear();
        sendLaunchEvent();
        // Nothing arrives yet; success comes only once the request is settled.
        assertTrue(results.isEmpty());
        host.settle();
        // The stand-in's advertising id is known, so the server does not ask for the browser.
        assertEquals("[false intent://12020256-lite#Intent%3Bscheme%3Dralnevan-client%3B"
                + "package%3Djp.ralnevan.am.g12020256.lite%3Bend]", results.toString());
        // A later launch is answered at once, without a request.
        sendLaunchEvent();
        // The second report is answered without settling and matches the first result exactly.
        assertEquals(2, results.size());
        assertEquals(results.get(0), results.get(1));
    }

    @Test
    public void expireSessionEndsTheSessionOnTheServer() throws Exception {
        host.send("ralnevan.provideConfigs", host.configs());
        host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}");
        // Consent login finishes only when the browser's result comes back as an intent and the
        // flow settles.
        host.intent(host.browser());
        host.settle();
        assertTrue(host.platform.isLoggedIn());

        DebugHelper.expireSession(context, session, new DebugHelper.OnComplete() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onError(RalnevanError error) {
                results.add("error " + error);
            }
        });
        host.settle();
        // The result list is the failure message, so an error string shows up if the expiry
        // failed.
        assertTrue(results.toString(), results.get(0).contains("\"expired\":true"));
        assertFalse(host.platform.isLoggedIn());
        // After expiry, a silent login with prompt none is refused with login_required.
        assertEquals("login_required", host.send("ralnevan.oauth.invokeAuthorizationProcess",
                "{\"prompt\":\"none\"}").getString("error"));
    }
}
