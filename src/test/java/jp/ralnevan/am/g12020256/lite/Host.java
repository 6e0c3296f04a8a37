package jp.ralnevan.am.g12020256.lite;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Activity;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitFlow;
import com.ralnevan.android.shellappsdk.remotenotification.GcmBroadcastReceiver;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.standin.PlatformStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's and the user's part around MainActivity, for AppRun and the tests: starts the
 * stand-ins and the activity, passes on what the page, the user, the browser and GCM do, and
 * collects what the app shows or sends back. Needs @Config(shadows = Host.RecordingWebView.class).
 */
public class Host {

    static final List<String> output = new ArrayList<String>();
    /** The web views' HTTP auth credentials by host and realm (Android's WebView database). */
    static final Map<String, String[]> httpAuth = new HashMap<String, String[]>();

    /** Records every URL a web view loads, the text of pages it is given, and its reloads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /** The page's URL: running a javascript: URL leaves it as it is. */
        private String pageUrl;

        @Implementation
        protected void loadUrl(String url) {
            output.add((url.startsWith("javascript:") ? "js: " : "load: ") + url);
            pageUrl = url.startsWith("javascript:") ? pageUrl : url;
            super.loadUrl(url);
        }

        @Implementation
        protected String getUrl() {
            return pageUrl;
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            output.add("page at " + baseUrl + ": " + data.replaceAll("<a href=\"([^\"]*)\">", "[$1] ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            pageUrl = baseUrl;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            httpAuth.put(host + " " + realm, new String[] {username, password});
        }

        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            return httpAuth.get(host + " " + realm);
        }

        @Implementation
        protected void reload() {
            output.add("reload");
            super.reload();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final PlatformStandIn platform = PlatformStandIn.start();
    final BillingStandIn billing = BillingStandIn.install(app);
    final ActivityController<MainActivity> controller;
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private final Set<Notification> seenNotifications = new HashSet<Notification>();
    private int seenToasts;
    private int nextId = 100;
    private JsResult confirmResult;
    String browserUrl;
    String lastId;
    private final AtomicInteger running = new AtomicInteger();

    Host() {
        // Each Host is a new process: the SDK's process-wide singletons start empty.
        ReflectionHelpers.setStaticField(RalnevanContext.class, "instance", null);
        ReflectionHelpers.setStaticField(RalnevanSession.class, "instance", null);
        ReflectionHelpers.setStaticField(PurchaseController.class, "inProgress", false);
        ReflectionHelpers.setStaticField(UserPurchaseLimitFlow.class, "verifiedUserIds", new HashSet<Object>());
        ReflectionHelpers.setStaticField(RalnevanNotification.class, "instance", null);
        output.clear();
        httpAuth.clear();
        // The store page the update check reads is the stand-in's.
        System.setProperty("ralnevan.playStoreUrl", platform.baseUrl() + "/store/apps/details?id=");
        // The device has a browser for web pages and a Google account.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // Background tasks run as on Android, one after another, counted so settle can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showWindow(true);
        // The splash shows for a few seconds before the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    MainActivity activity() {
        return controller.get();
    }

    /** The page sends a bridge message (a JSON object with id, method and params). */
    void message(String json) {
        WebView view = activity().findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ralnevan-client-bridge:#" + json);
    }

    /** The page sends method with params; returns the result the page gets for it, or null. */
    JSONObject send(String method, String params) throws Exception {
        String id = String.valueOf(nextId++);
        lastId = id;
        message("{\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
        return answer(id, settle());
    }

    /** The result for id among the events, or null. */
    static JSONObject answer(String id, List<String> events) throws Exception {
        String prefix = "js: javascript:ralnevan.bridge.android.invokeResponseCallback(";
        for (String event : events) {
            if (event.startsWith(prefix)) {
                JSONObject message = new JSONObject(event.substring(prefix.length(), event.length() - 2));
                if (id.equals(message.getString("id"))) {
                    return message.getJSONObject("result");
                }
            }
        }
        return null;
    }

    /** The params of ralnevan.provideConfigs with the stand-in's URLs. */
    String configs() {
        return platform.configs(activity().getString(R.string.client_id), "4711").toString();
    }

    /** A tap on the view with that id name in the front window; false when there is none. */
    boolean tap(String name) {
        int id = name.contains(":") ? app.getResources().getIdentifier(name, null, null)
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id == 0 ? null : frontWindow().findViewById(id);
        return view != null && view.performClick();
    }

    /** A tap on the first list row in the front window whose text contains text; false when none. */
    boolean pick(String text) {
        return pick(frontWindow(), text);
    }

    private static boolean pick(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i,
                            list.getItemIdAtPosition(i));
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (pick(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The Back key in the newest showing dialog; false when there is none. */
    boolean back() {
        Dialog front = frontDialog();
        if (front != null) {
            front.onBackPressed();
        }
        return front != null;
    }

    /** The front web view's page navigates to url. */
    void navigate(String url) {
        WebView view = frontWebView();
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        }
    }

    /** A VIEW intent for uri reaches MainActivity, as the browser's return does. */
    void intent(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        controller.pause().resume();
    }

    /** The user leaves the app for another one and comes back: the activity stops and its window hides, then both return. */
    void away() {
        controller.pause().stop();
        showWindow(false);
        controller.restart().start().resume();
        showWindow(true);
    }

    /** The window manager shows or hides the activity's window, as it does when the activity starts or stops. */
    private void showWindow(boolean visible) {
        activity().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The front web view's page fails to load: the engine reports a connection error for its URL. */
    void fail() {
        WebView view = frontWebView();
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT,
                "net::ERR_CONNECTION_REFUSED", view.getUrl());
    }

    /** The front web view's page asks for HTTP auth for host and realm; what the app answers is recorded. */
    void auth(String host, String realm) {
        WebView view = frontWebView();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void proceed(String username, String password) {
                output.add("http auth: proceed as " + username + " / " + password);
            }

            @Override
            public void cancel() {
                output.add("http auth: cancel");
            }
        }, host, realm);
    }

    /** The front web view's page calls JavaScript confirm(message); settle() reports what it returns. */
    void confirm(String message) {
        WebView view = frontWebView();
        confirmResult = new JsResult(answered -> { });
        if (!shadowOf(view).getWebChromeClient().onJsConfirm(view, view.getUrl(), message, confirmResult)) {
            output.add("confirm: left to the web view");
        }
    }

    /** The user types texts into the text fields of the front window, one each, in order. */
    void type(String... texts) {
        List<EditText> fields = new ArrayList<EditText>();
        findFields(frontWindow(), fields);
        for (int i = 0; i < texts.length && i < fields.size(); i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    static void findFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** The user goes through the stand-in's pages from the browser's URL; returns where they end. */
    String browser() {
        return platform.browse(browserUrl);
    }

    /** The user goes through the stand-in's pages from the front web view's URL. */
    String page() {
        return platform.browse(frontWebView().getUrl());
    }

    /** A GCM message with those extras reaches GcmBroadcastReceiver. */
    void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        new GcmBroadcastReceiver().onReceive(app, message);
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, GcmIntentService.class).equals(service.getComponent())) {
                GcmIntentService handler = Robolectric.buildIntentService(GcmIntentService.class, service)
                        .create().get();
                ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, service));
            }
        }
    }

    /** The decor view of the newest showing dialog, else the activity's. */
    View frontWindow() {
        Dialog front = frontDialog();
        return front != null ? front.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private static Dialog frontDialog() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                front = dialog;
            }
        }
        return front;
    }

    WebView frontWebView() {
        WebView view = findWebView(frontWindow());
        return view != null ? view : activity().findViewById(R.id.webView);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper and waits for background tasks until both are quiet; returns what
     * happened meanwhile: loads, dialogs, toasts, started intents, notifications.
     */
    List<String> settle() throws InterruptedException {
        List<String> events = new ArrayList<String>();
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = running.get() > 0 ? 0 : quiet + 1;
            Thread.sleep(50);
            quiet = collect(events) ? 0 : quiet;
        }
        return events;
    }

    /** Adds what is new to events; true when there was anything. */
    private boolean collect(List<String> events) {
        int before = events.size();
        events.addAll(output);
        output.clear();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seenDialogs.add(dialog)) {
                events.add("dialog: " + describe(dialog.getWindow().getDecorView()));
            }
        }
        if (confirmResult != null && (confirmResult.getResult() || shadowOf(confirmResult).wasCancelled())) {
            events.add("confirm returns " + confirmResult.getResult());
            confirmResult = null;
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            events.add("intent: " + started.toUri(0));
            if (Intent.ACTION_VIEW.equals(started.getAction()) && started.getData() != null
                    && started.getData().getScheme().startsWith("http")) {
                browserUrl = started.getDataString();
            }
            if (new ComponentName(app, GoogleInAppBillingV3Activity.class).equals(started.getComponent())) {
                // Google Play's buy screen answers what the billing stand-in decided.
                Activity buy = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started)
                        .setup().get();
                Intent result = billing.takeBuyResult();
                events.add("google play buy: " + result.getExtras());
                shadowOf(buy).callOnActivityResult(0, result.getIntExtra("RESPONSE_CODE", 1) == 0
                        ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (seenNotifications.add(notification)) {
                events.add("notification: tag=" + posted.getTag() + " title="
                        + notification.extras.get(Notification.EXTRA_TITLE) + " text="
                        + notification.extras.get(Notification.EXTRA_TEXT) + " custom view="
                        + (notification.contentView != null) + " defaults=" + notification.defaults
                        + " vibrate=" + Arrays.toString(notification.vibrate));
            }
        }
        return events.size() > before;
    }

    /** The texts and buttons of a window, in order. */
    static String describe(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof Button) {
            text.append("[").append(((Button) view).getText()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof WebView) {
            text.append("(web ").append(((WebView) view).getUrl()).append(") ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(describe(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
