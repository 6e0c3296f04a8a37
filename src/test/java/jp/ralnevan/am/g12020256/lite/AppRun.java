package jp.ralnevan.am.g12020256.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import com.android.vending.billing.BillingStandIn;
import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Activity;
import com.ralnevan.android.shellappsdk.remotenotification.GcmBroadcastReceiver;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: builds MainActivity under Robolectric, plays the host's part for each line of the
 * file named by -Dinput, and prints what the app shows or sends back. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    static final List<String> output = new ArrayList<String>();

    /** Records every javascript: URL a web view loads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                output.add("js: " + url);
            } else {
                output.add("load: " + url);
            }
            super.loadUrl(url);
        }

        @Implementation
        protected void reload() {
            output.add("reload");
            super.reload();
        }
    }

    private ActivityController<MainActivity> controller;
    private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
    private final Set<Notification> seenNotifications = new HashSet<Notification>();
    private int seenToasts;
    private BillingStandIn billing;

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input");
        if (input == null || input.isEmpty() || input.startsWith("${")) {
            throw new IllegalArgumentException("give the input file with -Dinput=FILE");
        }
        String server = "";
        billing = BillingStandIn.install(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash shows for a few seconds before the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        for (String line : Files.readAllLines(new File(input).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim().replace("${server}", server);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            perform(line);
            settle();
        }
        screenshot(new File("target/app-run.png"));
    }

    private void perform(String line) throws Exception {
        Activity activity = controller.get();
        if (line.startsWith("{")) {
            WebView view = activity.findViewById(R.id.webView);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                    "ralnevan-client-bridge:#" + line);
        } else if (line.startsWith("tap ")) {
            String name = line.substring(4).trim();
            View root = frontWindow();
            int id = name.contains(":")
                    ? activity.getResources().getIdentifier(name, null, null)
                    : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null) {
                System.out.println("  no view " + name + " in the front window");
            } else {
                view.performClick();
            }
        } else if (line.startsWith("navigate ")) {
            String url = line.substring(9).trim();
            WebView view = findWebView(frontWindow());
            if (view == null) {
                view = activity.findViewById(R.id.webView);
            }
            if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                view.loadUrl(url);
                shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
        } else if (line.startsWith("intent ")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim()));
            controller.newIntent(intent);
            controller.pause().resume();
        } else if (line.startsWith("push")) {
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (String pair : line.substring(4).trim().split("\\s+")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    message.putExtra(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
                }
            }
            Application app = RuntimeEnvironment.getApplication();
            new GcmBroadcastReceiver().onReceive(app, message);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null
                        || !service.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
                    continue;
                }
                GcmIntentService handler = Robolectric.buildIntentService(GcmIntentService.class, service)
                        .create().get();
                ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, service));
            }
        } else {
            System.out.println("  unknown line");
        }
    }

    /** The decor view of the newest showing dialog, else the activity's. */
    private View frontWindow() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                front = dialog;
            }
        }
        return front != null ? front.getWindow().getDecorView()
                : controller.get().getWindow().getDecorView();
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

    /** Idles the main looper and waits for background tasks until both are quiet, then reports. */
    private void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        report();
    }

    private void report() {
        for (String line : output) {
            System.out.println("  " + line);
        }
        output.clear();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seenDialogs.add(dialog)) {
                System.out.println("  dialog: " + describe(dialog.getWindow().getDecorView()));
            }
        }
        List<Toast> toasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf((Application) RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null) {
            System.out.println("  intent: " + started.toUri(0));
            if (started.getComponent() != null && started.getComponent().getClassName()
                    .equals(GoogleInAppBillingV3Activity.class.getName())) {
                // Google Play's buy screen answers what the billing stand-in decided.
                Activity buy = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started)
                        .setup().get();
                Intent result = billing.takeBuyResult();
                System.out.println("  google play buy: " + result.getExtras());
                shadowOf(buy).callOnActivityResult(0, result.getIntExtra("RESPONSE_CODE", 1) == 0
                        ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            }
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (seenNotifications.add(notification)) {
                System.out.println("  notification: tag=" + posted.getTag() + " title="
                        + notification.extras.get(Notification.EXTRA_TITLE) + " text="
                        + notification.extras.get(Notification.EXTRA_TEXT) + " custom view="
                        + (notification.contentView != null) + " defaults=" + notification.defaults
                        + " vibrate=" + Arrays.toString(notification.vibrate));
            }
        }
    }

    /** The texts and buttons of a window, in order. */
    private static String describe(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof Button) {
            text.append("[").append(((Button) view).getText()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof WebView) {
            text.append("(web ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(") ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(describe(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    private void screenshot(File file) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
