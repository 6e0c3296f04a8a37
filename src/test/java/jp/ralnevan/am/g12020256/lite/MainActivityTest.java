/*
 * Tests that MainActivity reacts correctly to page messages, footer taps and a cold start, running
 * under Robolectric. Each test gets the activity from a new Host built in start, sends messages
 * through it, and checks the views, media players, sound pools, web view loads and log lines those
 * messages change. The stop step halts the host's platform after every test. StreamPool replaces
 * SoundPool only in the sound test, and that test polls the main looper until the sound maps are
 * loaded before it plays anything.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class MainActivityTest {

    private Host host;
    /**
     * Kept from the host so tests can read the activity's views and players directly instead of
     * going back through the host.
     */
    private MainActivity activity;

    @Before
    public void start() {
        host = new Host();
        activity = host.activity();
    }

    /**
     * Paired with start, so each test's host platform is halted before the next test builds its
     * own.
     */
    @After
    public void stop() {
        host.platform.stop();
    }

    /** A SoundPool whose stream ids differ from its sound ids, keeping the streams stopped or given a volume. */
    @Implements(SoundPool.class)
    public static class StreamPool extends ShadowSoundPool {
        /**
         * Stream ids in call order; a list, so repeated stops of one stream are all kept.
         */
        final List<Integer> stopped = new ArrayList<Integer>();
        /**
         * Only the left channel is kept, and a later call for the same stream overwrites the
         * earlier value.
         */
        final Map<Integer, Float> volumes = new HashMap<Integer, Float>();

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            // The base shadow still records the sound as played, which wasResourcePlayed relies
            // on. The returned stream id is then offset from the sound id: sound 3 gives stream
            // 103.
            super._play(soundId, left, right, priority, loop, rate, playerId);
            return 100 + soundId;
        }

        @Implementation
        protected void stop(int streamId) {
            // Only records the id and does not call the base shadow.
            stopped.add(streamId);
        }

        @Implementation
        protected void _setVolume(int streamId, float left, float right) {
            volumes.put(streamId, left);
        }
    }

    private JSONObject send(String method, String params) throws Exception {
        return host.send(method, params);
    }

    /**
     * Tries at most 100 times with 20 ms sleeps, about 2 s in all, idling the main looper so load
     * callbacks posted there run. If loading never finishes it returns quietly, and the later
     * assertions fail instead.
     */
    private void waitForSounds() throws InterruptedException {
        for (int i = 0; i < 100 && activity.soundManager.sounds.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsSplashThenLoadsTheStartUrl() {
        // Built directly rather than through Host, so it covers a plain launch with its own web
        // view.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(started.getString(R.string.start_url), shadowOf(started.webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, started.webView.getSettings().getMixedContentMode());
        assertEquals(View.VISIBLE, started.findViewById(R.id.imageLayout).getVisibility());
        // The splash stays visible until about 3 s of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, started.findViewById(R.id.imageLayout).getVisibility());
    }

    @Test
    public void footerVisibility() throws Exception {
        // Flags arrive as strings. With reloadOnly, the mypage button is hidden while reload and
        // the footer stay visible.
        assertTrue(send("footerVisibility", "{\"reloadOnly\":\"true\",\"isVisible\":\"false\"}").getBoolean("result"));
        assertEquals(View.INVISIBLE, activity.mypageButton.getVisibility());
        assertEquals(View.VISIBLE, activity.reloadButton.getVisibility());
        assertEquals(View.VISIBLE, activity.footerLayout.getVisibility());
        send("footerVisibility", "{\"isVisible\":\"false\"}");
        assertEquals(View.INVISIBLE, activity.footerLayout.getVisibility());
        // With neither flag present the call answers false.
        assertFalse(send("footerVisibility", "{}").getBoolean("result"));
    }

    @Test
    public void buttonEnabled() throws Exception {
        // "yes" still leaves the menu button enabled, while "false" disables the shop button.
        send("buttonEnabled", "{\"isBtnShopEnabled\":\"false\",\"isBtnMenuEnabled\":\"yes\"}");
        assertFalse(activity.shopButton.isEnabled());
        assertTrue(activity.menuButton.isEnabled());
    }

    @Test
    public void overlayVisibilityMovesTheOverlayAndSwapsItWithTheFooter() throws Exception {
        send("overlayVisibility", "{\"isVisible\":\"true\",\"originX\":\"30\",\"originY\":\"120\"}");
        assertEquals(View.VISIBLE, activity.battleView.getVisibility());
        assertEquals(View.INVISIBLE, activity.footerLayout.getVisibility());
        // The page origin is scaled by battleScale, and only the left edge gets a further 20 px.
        // With a scale of 2, left is 30*2+20 = 80 and top is 120*2 = 240.
        assertEquals(Math.round(30 * activity.battleScale) + 20, activity.battleView.getLeft());
        assertEquals(Math.round(120 * activity.battleScale), activity.battleView.getTop());
        // A positive size shows the overlay was actually laid out, not only made visible.
        assertTrue(activity.battleView.getWidth() > 0 && activity.battleView.getHeight() > 0);
        send("overlayVisibility", "{\"isVisible\":\"false\"}");
        assertEquals(View.INVISIBLE, activity.battleView.getVisibility());
        assertEquals(View.VISIBLE, activity.footerLayout.getVisibility());
    }

    @Test
    public void bgmPreparesThenPlays() throws Exception {
        send("bgmControl", "{\"control\":\"prepare\",\"url\":\"https://localhost/bgm.ogg\",\"bgmVol\":50,\"bool\":true}");
        assertTrue(activity.mediaPlayer.isLooping());
        assertTrue(send("bgmControl", "{\"control\":\"play\"}").getBoolean("result"));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    @Config(shadows = StreamPool.class)
    public void soundEffectAndVoicePlayTheirRawSoundsAndStopOrSetTheirStreams() throws Exception {
        // Plays only after the pool has loaded, so the stream id for se_menu can be checked.
        waitForSounds();
        send("seControl", "{\"control\":\"play\",\"id\":\"SE_MENU\",\"seVol\":80}");
        StreamPool se = Shadow.extract(activity.soundManager.pool);
        assertTrue(se.wasResourcePlayed(R.raw.se_menu));
        send("seControl", "{\"control\":\"stop\"}");
        // Stop reaches stream 100 plus the sound id of se_menu, so it uses the stream id returned
        // by play rather than the sound id; "SE_MENU" is looked up as "se_menu".
        assertEquals(Arrays.asList(100 + (Integer) activity.soundManager.sounds.get("se_menu")), se.stopped);
        for (int i = 0; i < 100 && activity.voiceManager.sounds.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The id "vo01" is answered as "01", and the same "01" keys the voice sound and the raw
        // resource _gen_01.
        JSONObject voice = send("voiceControl", "{\"control\":\"play\",\"id\":\"vo01\",\"voiVol\":70}");
        assertEquals("01", voice.getString("id"));
        StreamPool voices = Shadow.extract(activity.voiceManager.getSoundPool());
        assertTrue(voices.wasResourcePlayed(R.raw._gen_01));
        send("voiceControl", "{\"control\":\"setVolume\",\"voiVol\":30}");
        // A voice volume of 30 arrives at the stream as 0.3F, applied to the stream id that play
        // returned.
        assertEquals(Float.valueOf(0.3F), voices.volumes.get(100 + (Integer) activity.voiceManager.sounds.get("01")));
    }

    @Test
    public void versionInfo() throws Exception {
        JSONObject info = send("versionInfo", "{}");
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void partyTrackMessagesReachTheTracker() throws Exception {
        assertTrue(send("partyTrackLogin", "{\"control\":\"EVENT_LOGIN\"}").getBoolean("bool"));
        send("partyTrackPayment", "{\"itemName\":\"coin\",\"itemPrice\":120,\"itemPriceCurrency\":\"JPY\",\"itemNum\":2}");
        send("partyTrackDisable", "{}");
        List<String> calls = new ArrayList<String>();
        // Gathers the messages logged under the PartyTrack tag in the order they were written.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PartyTrack")) {
            calls.add(item.msg);
        }
        // The payment line carries name, price, currency and count, so 120 JPY for 2 items reads
        // "coin 120 JPY x2".
        assertEquals("[event 31495, payment coin 120 JPY x2, disableAdvertisementOptimize]", calls.toString());
    }

    @Test
    public void footerTapsReachThePage() {
        activity.mypageButton.performClick();
        // Each footer button loads a javascript: URL into the web view, calling the page's footer
        // handler.
        assertEquals("javascript:VENUSAPP.ui.nativeFooter.tapHomeBtn();", shadowOf(activity.webView).getLastLoadedUrl());
        activity.costumeButton.performClick();
        assertEquals("javascript:VENUSAPP.ui.nativeFooter.tapCostumeBtn();", shadowOf(activity.webView).getLastLoadedUrl());
        activity.reloadButton.performClick();
        assertEquals("javascript:VENUSAPP.ui.sound.play('se', 'se_menu');", shadowOf(activity.webView).getLastLoadedUrl());
        // The reload button both asks the page to play the menu sound and reloads the web view
        // once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }
}
