package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;

import it.partytrack.sdk.Track;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        BillingStandIn.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a page message through the web view's client; returns the result it answers. */
    private JSONObject send(String method, String params) throws Exception {
        WebView view = activity.webView;
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "ralnevan-client-bridge:#{\"id\":\"1\",\"method\":\"" + method + "\",\"params\":" + params + "}");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(view).getLastLoadedUrl();
        String prefix = "javascript:ralnevan.bridge.android.invokeResponseCallback(";
        assertTrue(url, url.startsWith(prefix));
        return new JSONObject(url.substring(prefix.length(), url.length() - 2)).getJSONObject("result");
    }

    private void waitForSounds() throws InterruptedException {
        for (int i = 0; i < 100 && activity.soundManager.sounds.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsSplashThenLoadsTheStartUrl() {
        assertEquals(activity.getString(R.string.start_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.imageLayout).getVisibility());
    }

    @Test
    public void footerVisibility() throws Exception {
        assertTrue(send("footerVisibility", "{\"reloadOnly\":\"true\",\"isVisible\":\"false\"}").getBoolean("result"));
        assertEquals(View.INVISIBLE, activity.mypageButton.getVisibility());
        assertEquals(View.VISIBLE, activity.reloadButton.getVisibility());
        assertEquals(View.VISIBLE, activity.footerLayout.getVisibility());
        send("footerVisibility", "{\"isVisible\":\"false\"}");
        assertEquals(View.INVISIBLE, activity.footerLayout.getVisibility());
        assertFalse(send("footerVisibility", "{}").getBoolean("result"));
    }

    @Test
    public void buttonEnabled() throws Exception {
        send("buttonEnabled", "{\"isBtnShopEnabled\":\"false\",\"isBtnMenuEnabled\":\"yes\"}");
        assertFalse(activity.shopButton.isEnabled());
        assertTrue(activity.menuButton.isEnabled());
    }

    @Test
    public void overlayVisibilityMovesTheOverlayAndSwapsItWithTheFooter() throws Exception {
        send("overlayVisibility", "{\"isVisible\":\"true\",\"originX\":\"10\",\"originY\":\"0\"}");
        assertEquals(View.VISIBLE, activity.battleView.getVisibility());
        assertEquals(View.INVISIBLE, activity.footerLayout.getVisibility());
        assertEquals(Math.round(10 * activity.battleScale) + 20, activity.battleView.getLeft());
        send("overlayVisibility", "{\"isVisible\":\"false\"}");
        assertEquals(View.INVISIBLE, activity.battleView.getVisibility());
        assertEquals(View.VISIBLE, activity.footerLayout.getVisibility());
    }

    @Test
    public void bgmPreparesThenPlays() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/bgm.ogg"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        send("bgmControl", "{\"control\":\"prepare\",\"url\":\"https://localhost/bgm.ogg\",\"bgmVol\":50,\"bool\":true}");
        assertTrue(activity.mediaPlayer.isLooping());
        assertTrue(send("bgmControl", "{\"control\":\"play\"}").getBoolean("result"));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void soundEffectAndVoicePlayTheirRawSounds() throws Exception {
        waitForSounds();
        send("seControl", "{\"control\":\"play\",\"id\":\"SE_MENU\",\"seVol\":80}");
        ShadowSoundPool se = shadowOf(activity.soundManager.pool);
        assertTrue(se.wasResourcePlayed(R.raw.se_menu));
        for (int i = 0; i < 100 && activity.bgmManager.sounds.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject voice = send("voiceControl", "{\"control\":\"play\",\"id\":\"vo01\",\"voiVol\":70}");
        assertEquals("01", voice.getString("id"));
        assertTrue(shadowOf(activity.bgmManager.getSoundPool()).wasResourcePlayed(R.raw._gen_01));
    }

    @Test
    public void versionInfo() throws Exception {
        JSONObject info = send("versionInfo", "{}");
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void partyTrackMessagesReachTheTracker() throws Exception {
        Track.getReported().clear();
        assertTrue(send("partyTrackLogin", "{\"control\":\"EVENT_LOGIN\"}").getBoolean("bool"));
        send("partyTrackPayment", "{\"itemName\":\"coin\",\"itemPrice\":120,\"itemPriceCurrency\":\"JPY\",\"itemNum\":2}");
        send("partyTrackDisable", "{}");
        assertEquals("[event 31495, payment coin 120 JPY x2, disableAdvertisementOptimize]",
                Track.getReported().toString());
        assertFalse(Track.isAdvertisementOptimizeEnabled());
    }

    @Test
    public void footerTapsReachThePage() {
        activity.mypageButton.performClick();
        assertEquals("javascript:VENUSAPP.ui.nativeFooter.tapHomeBtn();", shadowOf(activity.webView).getLastLoadedUrl());
        activity.costumeButton.performClick();
        assertEquals("javascript:VENUSAPP.ui.nativeFooter.tapCostumeBtn();", shadowOf(activity.webView).getLastLoadedUrl());
        activity.reloadButton.performClick();
        assertEquals("javascript:VENUSAPP.ui.sound.play('se', 'se_menu');", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }
}
