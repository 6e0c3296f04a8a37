/*
 * Exercises the app's UI bridge calls and notices under Robolectric: widget sheets, opening URLs,
 * update and upgrade dialogs, the privileged web dialog's page commands, and HTTP authentication
 * and error pages of the game page. Each test gets a fresh Host and reads what happened from the
 * event strings settle() returns, such as "dialog: ", "js: ", "toast: " and "load: " entries. It
 * taps views by resource name to move dialogs on. launch() sends the first provideConfigs as a raw
 * page message with id 1. logIn() repeats the consent flow for tests that need a session.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class WidgetAndNoticeTest {

    private Host host;
    private String base;

    @Before
    public void start() {
        host = new Host();
        // Every expected URL is built on this base, and it is read again whenever a test swaps in
        // a new Host.
        base = host.platform.baseUrl();
    }

    @After
    public void stop() {
        host.platform.stop();
    }

    /** The page's first provideConfigs (the LAUNCH check); returns what follows. */
    private List<String> launch() throws Exception {
        // Built by hand with id 1 and passed to message; the events the launch check sets off are
        // what settle returns.
        host.message("{\"id\":\"1\",\"method\":\"ralnevan.provideConfigs\",\"params\":" + host.configs() + "}");
        return host.settle();
    }

    private void logIn() throws Exception {
        // Same consent flow as the sign-in tests: the browser intent is handed back and settle
        // finishes the login, and the answer is not needed.
        host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}");
        host.intent(host.browser());
        host.settle();
    }

    /** The texts and buttons of the first dialog among events, or null. */
    private static String dialog(List<String> events) {
        // Only the first dialog counts; null when there is none lets tests assert that no notice
        // was shown.
        for (String event : events) {
            if (event.startsWith("dialog: ")) {
                // 8 is the length of "dialog: ", so what is left is the dialog's texts and
                // buttons.
                return event.substring(8);
            }
        }
        return null;
    }

    @Test
    public void widgetSheetsAnswerWhatTheirPageSendsAndCloseCancels() throws Exception {
        launch();
        // A widget sheet answers later, so send gives null; navigating the profile sheet to the
        // page closes it with status closed.
        assertNull(host.send("ralnevan.ui.invokeWidgetServiceProcess", "{\"service\":\"profile\"}"));
        assertTrue(host.frontWebView().getUrl().startsWith(base + "/widget/profile?"));
        host.navigate(host.page());
        assertEquals("closed", Host.answer(host.lastId, host.settle()).getString("status"));

        host.send("ralnevan.ui.invokeWidgetServiceProcess", "{\"service\":\"faq\"}");
        // The page can answer through the bridge scheme itself: this callback's params become the
        // request's answer, here the not_found error.
        host.navigate("ralnevan-client-bridge:#{\"method\":\"ralnevan.ui.invokeWidgetServiceCallback\","
                + "\"params\":{\"error\":\"not_found\"}}");
        assertEquals("not_found", Host.answer(host.lastId, host.settle()).getString("error"));

        host.send("ralnevan.ui.invokeWidgetServiceProcess", "{\"service\":\"notes\"}");
        host.tap("ralnevan_sas_dialog_close");
        // Closing the sheet answers user_canceled, nested under extra rather than at the top
        // level.
        assertEquals("user_canceled", Host.answer(host.lastId, host.settle()).getJSONObject("extra").getString("error"));

        logIn();
        // This call comes after logIn(); it opens the connect upgrade page and answers the grade
        // that was required.
        host.send("ralnevan.ui.invokeWidgetServiceProcess", "{\"service\":\"user_upgrade\",\"required_grade\":3}");
        assertTrue(host.frontWebView().getUrl().startsWith(base + "/connect/user_upgrade?"));
        host.navigate(host.page());
        assertEquals("3", Host.answer(host.lastId, host.settle()).getString("grade"));
    }

    @Test
    public void urlsOpenInTheBrowserAndInTheWebDialogWithTheSessionsUserAgent() throws Exception {
        launch();
        // openURLInBrowser answers with null and hands the URL to the browser unchanged.
        assertNull(host.send("ralnevan.ui.openURLInBrowser", "{\"url\":\"" + base + "/ralnevan/term\"}"));
        assertEquals(base + "/ralnevan/term", host.browserUrl);

        host.send("ralnevan.ui.openURLInPrivilegedWebView", "{\"url\":\"" + base + "/ralnevan/faq\"}");
        WebView dialog = host.frontWebView();
        // The privileged view is a separate dialog WebView, not the activity's main one, and it
        // uses the session's user agent.
        assertNotSame(host.activity().findViewById(R.id.webView), dialog);
        assertEquals(base + "/ralnevan/faq", dialog.getUrl());
        assertEquals(RalnevanSession.getInstance(host.app).getUserAgent(), dialog.getSettings().getUserAgentString());
    }

    @Test
    public void updateAndUpgradeNoticesOnLaunchAndResumeKeepTheirIntervals() throws Exception {
        // With these versions on the platform, launch shows a two-button notice. Tapping button2,
        // the negative button, dismisses it, and neither the resume nor the next run's launch
        // shows it again.
        host.platform.setLatestVersion("1.0", "1.1");
        assertTrue(dialog(launch()).endsWith("[はい] [いいえ] "));
        host.tap("android:id/button2");
        host.away();
        assertNull(dialog(host.settle()));
        // The next run keeps the optional update's appeal time.
        host.platform.stop();
        host = new Host();
        base = host.platform.baseUrl();
        host.platform.setLatestVersion("1.0", "1.1");
        assertNull(dialog(launch()));

        // Once logged in, resuming shows the upgrade notice. Its positive button opens the upgrade
        // sheet, and after that sheet is closed the next resume shows nothing.
        logIn();
        host.away();
        assertTrue(dialog(host.settle()).contains("アップグレード"));
        host.tap("android:id/button1");
        host.settle();
        assertTrue(host.frontWebView().getUrl().startsWith(base + "/connect/user_upgrade?"));
        host.tap("ralnevan_sas_dialog_close");
        host.settle();
        host.away();
        assertNull(dialog(host.settle()));

        // With both versions at 1.1 the notice has only an OK button. Tapping it shows the notice
        // again and sends the browser to the app's store page on the platform.
        host.platform.setLatestVersion("1.1", "1.1");
        host.away();
        assertTrue(dialog(host.settle()).endsWith("[OK] "));
        host.tap("android:id/button1");
        assertTrue(dialog(host.settle()).endsWith("[OK] "));
        assertEquals(base + "/store/apps/details?id=" + host.app.getPackageName(), host.browserUrl);
    }

    @Test
    public void webDialogRunsPageCommandsConfirmsAndRetriesAfterAConnectionError() throws Exception {
        launch();
        host.send("ralnevan.ui.openURLInPrivilegedWebView", "{\"url\":\"" + base + "/ralnevan/faq\"}");
        // ngcore URLs in the dialog are page commands whose results come back as scripts run in
        // the page, each seen as a "js: " event; for this URL listing two packages the page gets
        // can_launch(2).
        host.navigate("ngcore:///can_launch#url=https://example.com/&packages=com.other:com.android.browser");
        assertTrue(host.settle().contains("js: javascript:can_launch(2);"));
        host.navigate("ngcore:///get_account");
        assertTrue(host.settle().contains("js: javascript:get_account('player@example.com');"));
        host.navigate("ngcore:///webview_api#command=can_execute_onetime_command");
        assertTrue(host.settle().contains("js: javascript: recv_can_execute_onetime_command(1)"));
        // webview_api without a command, open_with_new_view without a url and out with a relative
        // url are all sent before settle; the first event that follows is a toast.
        host.navigate("ngcore:///webview_api");
        host.navigate("ngcore:///open_with_new_view");
        host.navigate("ngcore:///out#url=ralnevan/term");
        assertTrue(host.settle().get(0).startsWith("toast: "));
        // An absolute url in out goes to the browser, while open_with_new_view with a url loads in
        // the front WebView.
        host.navigate("ngcore:///out#url=" + base + "/ralnevan/term");
        host.settle();
        assertEquals(base + "/ralnevan/term", host.browserUrl);
        host.navigate("ngcore:///open_with_new_view#url=" + base + "/ralnevan/notes");
        host.settle();
        assertEquals(base + "/ralnevan/notes", host.frontWebView().getUrl());

        // A page confirm shows a dialog, and its negative button makes confirm return false to the
        // page.
        host.confirm("削除しますか？");
        assertTrue(dialog(host.settle()).startsWith("削除しますか？"));
        host.tap("android:id/button2");
        assertTrue(host.settle().contains("confirm returns false"));

        // After a load failure the dialog offers a retry, and its positive button loads the last
        // URL, the notes page, again.
        host.fail();
        assertTrue(dialog(host.settle()).startsWith("サーバー接続エラー"));
        host.tap("android:id/button1");
        assertTrue(host.settle().contains("load: " + base + "/ralnevan/notes"));
    }

    @Test
    public void gamePageAsksForHttpAuthOnceAndShowsTheNetworkErrorPage() throws Exception {
        // The first HTTP auth request of the game page shows a login dialog whose second field
        // hides its text; the typed name and password are used to proceed.
        host.auth("game.example.com", "staging");
        assertTrue(dialog(host.settle()).startsWith("User Authentication"));
        List<EditText> fields = new ArrayList<EditText>();
        Host.findFields(host.frontWindow(), fields);
        assertTrue(fields.get(1).getTransformationMethod() instanceof PasswordTransformationMethod);
        host.type("alice", "secret");
        host.tap("android:id/button1");
        assertTrue(host.settle().contains("http auth: proceed as alice / secret"));
        // A second request for the same host and realm proceeds with the saved credentials and
        // shows no dialog.
        host.auth("game.example.com", "staging");
        List<String> events = host.settle();
        assertNull(dialog(events));
        assertTrue(events.contains("http auth: proceed as alice / secret"));

        // A failed load of the game page shows an error page in place, ending with a reload link
        // for the failed URL.
        host.fail();
        String page = host.settle().get(0);
        assertTrue(page, page.startsWith("page at https://localhost/: ネットワークエラー"));
        assertTrue(page, page.endsWith("[https://localhost/] 再読み込み"));
    }
}
