/*
 * Sets up the game screen. onCreate binds the views, fades in the splash, gives the SDK context
 * the client credentials, and hands the launch intent to the callback receiver. It then creates
 * the sound and voice managers, wires the footer buttons and the notification client, subscribes a
 * bridge callback for each page message, and loads the start URL. Later intents go to the same
 * receiver, and onResume cancels whatever still waits there. onDestroy releases the media player
 * and unbinds billing.
 */
package jp.ralnevan.am.g12020256.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;

/**
 * Shows the splash, then the game page in the web view with the native footer and the battle
 * overlay, and answers the page's app messages on the web view's bridge.
 */
public class MainActivity extends Activity
{
  RalnevanWebView webView;
  View footerLayout;
  View mypageButton;
  View costumeButton;
  View gachaButton;
  View shopButton;
  View menuButton;
  View reloadButton;
  View battleView;
  View splashView;
  float battleScale;
  /**
   * Runnables posted here run on the UI thread, whichever thread posts them.
   */
  final Handler uiHandler = new Handler(Looper.getMainLooper());
  RalnevanContext ralnevanContext;

  MediaPlayer mediaPlayer;
  String bgmControl;
  String bgmUrl;
  float bgmVolume = 100.0F;
  boolean bgmLooping;
  boolean bgmResult;

  SoundManager soundManager;
  JSBridgeResponse seResponse;
  String seId;
  float seVolume = 100.0F;
  JSONObject seReply = new JSONObject();
  boolean seResult;

  VoiceManager voiceManager;
  JSBridgeResponse voiceResponse;
  String voiceId;
  float voiceVolume = 100.0F;
  JSONObject voiceReply = new JSONObject();
  boolean voiceResult;

  int versionCode;
  String versionName;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    this.webView = findViewById(R.id.webView);
    this.footerLayout = findViewById(R.id.footerLayout);
    this.mypageButton = findViewById(R.id.mypageButton);
    this.costumeButton = findViewById(R.id.costumeButton);
    this.gachaButton = findViewById(R.id.gachaButton);
    this.shopButton = findViewById(R.id.shopButton);
    this.menuButton = findViewById(R.id.menuButton);
    this.reloadButton = findViewById(R.id.reloadButton);
    this.battleView = findViewById(R.id.battleView);
    this.splashView = findViewById(R.id.splashView);
    // Page coordinates are CSS pixels, so the overlay position is scaled by the display density.
    this.battleScale = getResources().getDisplayMetrics().density;

    AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
    fadeIn.setDuration(800L);
    // SplashAnimationListener gets this activity so it can act on the views when the splash
    // animation changes state.
    fadeIn.setAnimationListener(new SplashAnimationListener(this));
    this.splashView.startAnimation(fadeIn);

    this.ralnevanContext = RalnevanContext.getInstance(this);
    // The credentials are set before the web view gets the context and before any page loads.
    this.ralnevanContext.setClientCredentials(getString(R.string.client_id), getString(R.string.client_secret));
    this.webView.setRalnevanContext(this.ralnevanContext);
    // The launch intent is handed over here because onNewIntent only sees intents that arrive
    // after the activity exists.
    this.ralnevanContext.getCallbackIntentReceiver().onReceiveIntent(getIntent());

    this.soundManager = new SoundManager(this);
    this.voiceManager = new VoiceManager(this);
    // If the lookup fails, versionCode stays 0 and versionName stays null.
    try
    {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      this.versionCode = packageInfo.versionCode;
      this.versionName = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    this.mypageButton.setOnClickListener(new FooterHomeClickListener(this));
    this.costumeButton.setOnClickListener(new FooterCostumeClickListener(this));
    this.reloadButton.setOnClickListener(new ReloadWithSoundListener(this));

    // Each remote notification message reaches this client first, and it can change the
    // notification before it is posted.
    RemoteNotification.setRemoteNotificationClient(new PushNotificationTweaker(this));

    // Each message name gets one callback that holds this activity. All of them subscribe before
    // loadUrl, so messages from the first page find them.
    JSBridge bridge = this.webView.getJSBridge();
    bridge.subscribe("bgmControl", new BgmControlCallback(this));
    bridge.subscribe("seControl", new SeControlCallback(this));
    bridge.subscribe("voiceControl", new VoiceControlCallback(this));
    bridge.subscribe("footerVisibility", new FooterVisibilityCallback(this));
    bridge.subscribe("buttonEnabled", new ButtonEnabledCallback(this));
    bridge.subscribe("overlayVisibility", new OverlayVisibilityCallback(this));
    bridge.subscribe("versionInfo", new VersionInfoCallback(this));
    bridge.subscribe("partyTrackLogin", new PartyTrackLoginCallback(this));
    bridge.subscribe("partyTrackPayment", new PartyTrackPaymentCallback(this));
    bridge.subscribe("partyTrackDisable", new PartyTrackDisableCallback(this));

    this.webView.loadUrl(getString(R.string.start_url));
  }

  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Without setIntent, getIntent would still return the intent that created the activity.
    setIntent(intent);
    this.ralnevanContext.getCallbackIntentReceiver().onReceiveIntent(intent);
  }

  /**
   * Coming back without the browser's callback intent cancels what waits for it.
   */
  protected void onResume()
  {
    super.onResume();
    this.ralnevanContext.getCallbackIntentReceiver().cancel();
  }

  protected void onDestroy()
  {
    // mediaPlayer starts null and is released only if one was created.
    if (this.mediaPlayer != null) {
      this.mediaPlayer.release();
    }
    // This unbinds the billing service that was bound when the context created its
    // BillingController.
    this.ralnevanContext.getBillingController().unbindBillingService();
    super.onDestroy();
  }
}
