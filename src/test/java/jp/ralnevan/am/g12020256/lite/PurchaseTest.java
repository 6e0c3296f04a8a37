/*
 * Walks the in-app coin purchase flow against the host's platform and billing. Every test starts
 * with configs sent, usually logs in through the browser, lets the page start a purchase as
 * message p1, then picks or taps dialog rows. host.settle returns the events that followed as
 * strings, which tests search for dialog titles, texts and billing calls. The server's user record
 * is then checked for the age level, pending or paid orders and the coin balance.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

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
public class PurchaseTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.send("ralnevan.provideConfigs", host.configs());
    }

    @After
    public void stop() {
        host.platform.stop();
    }

    /** Logs in with consent in the browser; returns what happened after the browser's return. */
    private List<String> logIn() throws Exception {
        host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}");
        host.intent(host.browser());
        return host.settle();
    }

    private JSONObject user() {
        // Reads the user record for the session's current access token, so it only makes sense
        // after logIn.
        return host.platform.user(RalnevanSession.getInstance(host.app).getAccessToken());
    }

    /** The page starts a purchase as message p1; returns what follows. */
    private String startPurchase() throws Exception {
        host.message("{\"id\":\"p1\",\"method\":\"ralnevan.ui.invokeInAppPurchaseProcess\",\"params\":{}}");
        return host.settle().toString();
    }

    /** The page's answer to p1 once the flow settles. */
    private JSONObject answer() throws Exception {
        // Settles first so the page's reply to p1 exists before it is picked out.
        return Host.answer("p1", host.settle());
    }

    /** Starts a purchase, picks the age row and confirms it; returns what follows. */
    private String buy(String age) throws Exception {
        startPurchase();
        assertTrue(host.pick(age));
        // button1 is the dialog's positive button.
        assertTrue(host.tap("android:id/button1"));
        return host.settle().toString();
    }

    @Test
    public void aTemporaryUserPicksTheAgeLevelOrCancels() throws Exception {
        logIn();
        String dialog = startPurchase();
        // The dialog's rows appear in the events joined by " | ".
        assertTrue(dialog, dialog.contains("15歳以下 月5,000円まで | 16〜17歳 月10,000円まで | 18歳以上 制限なし"));
        assertTrue(host.back());
        // Backing out of the age dialog answers p1 with user_canceled, and the user stays
        // temporary.
        assertEquals("user_canceled", answer().getString("error"));
        assertTrue(user().getBoolean("is_temporary"));

        String chooser = buy("16〜17歳");
        // Picking the 16 to 17 age row stores level low, and the next chooser shows 10,000 yen
        // left.
        assertEquals("low", user().getString("purchase_limit_level"));
        assertTrue(chooser, chooser.contains("コインの購入 | 購入可能額: 残り10,000円"));
    }

    @Test
    public void theChooserBeginsAPurchaseAndComesBackWhenGoogleIsCanceled() throws Exception {
        logIn();
        String chooser = buy("18歳以上");
        assertTrue(chooser, chooser.contains("120コイン(120円) | 600コイン(600円)"));
        assertTrue(host.pick("600コイン"));
        String events = host.settle().toString();
        // Google Play billing response code 1 is a user cancel, after which the coin chooser is
        // shown again.
        assertTrue(events, events.contains("google play buy: Bundle[{RESPONSE_CODE=1}]"));
        assertTrue(events, events.contains("dialog: コインの購入"));
        // The order made for the canceled buy stays pending and no coins are credited.
        assertEquals("pending", user().getJSONArray("orders").getJSONObject(0).getString("state"));
        assertEquals(0, user().getInt("coins"));
        assertTrue(host.back());
        assertEquals("user_canceled", answer().getString("error"));
    }

    @Test
    public void aPaidBuyIsCreditedConsumedAndAnswered() throws Exception {
        logIn();
        buy("18歳以上");
        // Makes only the next billing buy succeed, so the pick below is paid.
        host.billing.payNextBuy();
        assertTrue(host.pick("120コイン"));
        String events = host.settle().toString();
        assertTrue(events, events.contains("購入完了 | 120JPY の購入が完了しました"));
        assertEquals(120, user().getInt("coins"));
        // An empty owned list shows the paid purchase was consumed after crediting 120 coins.
        assertTrue(host.billing.getOwned().isEmpty());
        assertTrue(host.tap("android:id/button1"));
        // A completed purchase answers p1 with an empty object.
        assertEquals("{}", answer().toString());
    }

    @Test
    public void anOwnedPurchaseIsResentAfterLogin() throws Exception {
        // An unconsumed purchase left in billing before login is found at login, which offers to
        // resend it.
        host.billing.addOwnedPurchase("jp.ralnevan.coin.600", "{\"key\":\"lost-1\",\"unitPrice\":\"600\"}");
        String events = logIn().toString();
        assertTrue(events, events.contains("注文データ再送 | 購入処理が完了していない注文データがあるため"));
        assertTrue(host.tap("android:id/button1"));
        events = host.settle().toString();
        assertTrue(events, events.contains("注文データ再送完了"));
        assertEquals(600, user().getInt("coins"));
        assertTrue(host.billing.getOwned().isEmpty());
    }

    @Test
    public void theChoosersButtonsOpenTheirSheets() throws Exception {
        logIn();
        buy("18歳以上");
        // Each row holds the button suffix, the sheet path expected, and a fragment the sheet's
        // URL must contain.
        String[][] buttons = {{"notes", "/widget/arbitrarily?", "%2Fralnevan%2Fnotes%3Fapp_id%3D12020256"},
                {"tokushouhou", "/widget/commercial_transaction?", "format=html"},
                {"faq", "/widget/arbitrarily?", "%2Fralnevan%2Ffaq%3Fapp_id%3D12020256"}};
        for (String[] button : buttons) {
            assertTrue(host.tap("ralnevan_sas_product_chooser_button_" + button[0]));
            String sheet = host.settle().toString();
            assertTrue(sheet, sheet.contains("dialog: (web " + host.platform.baseUrl() + button[1]));
            assertTrue(sheet, sheet.contains(button[2]));
            // The sheet is closed and settled before the next button is tapped.
            assertTrue(host.back());
            host.settle();
        }
    }
}
