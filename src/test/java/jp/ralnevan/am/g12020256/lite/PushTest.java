/*
 * Feeds push payloads into the host and checks what the notification manager posts, how the posted
 * notification looks, and what its tap opens. Payloads are given as alternating key and value
 * arguments. Error and deleted-message payloads post nothing, and a large-icon payload needs
 * settling so its icon can be fetched from the platform. The last test logs in and then sets and
 * reads the push setting through the SDK, checking the server's user record between the two calls.
 */
package jp.ralnevan.am.g12020256.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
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
public class PushTest {

    private Host host;
    private NotificationManager manager;

    @Before
    public void start() {
        host = new Host();
        manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        host.platform.stop();
    }

    @Test
    public void pushIsPostedTweakedAndItsTapOpensTheAppWithItsPayload() throws Exception {
        // The collapseKey value becomes the posted notification's tag, and extras travel as a JSON
        // string.
        host.push("message", "Event starts", "collapseKey", "event", "style", "normal",
                "extras", "{\"page\":\"event\"}");

        StatusBarNotification[] posted = shadowOf(manager).getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("event", posted[0].getTag());
        Notification notification = posted[0].getNotification();
        assertEquals("Event starts", notification.extras.getString(Notification.EXTRA_TEXT));
        // Masking checks only that the default sound bit is set; other default bits are not
        // checked.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        // A vibration pattern of three 200 ms pulses, each after a gap, the first gap 0 ms.
        assertArrayEquals(new long[] {0, 200, 100, 200, 100, 200}, notification.vibrate);

        // Sending the content intent starts MainActivity with the message and extras copied into
        // the intent.
        notification.contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Event starts", opened.getStringExtra("message"));
        assertEquals("event", new JSONObject(opened.getStringExtra("extras")).getString("page"));
    }

    @Test
    public void errorAndDeletedMessagesPostNothing() {
        host.push("message_type", "send_error", "message", "x");
        host.push("message_type", "deleted_messages", "message", "y");
        // Both message types post nothing, while a payload without message_type posts one
        // notification.
        assertEquals(0, shadowOf(manager).getActiveNotifications().length);
        host.push("message", "z");
        assertEquals(1, shadowOf(manager).getActiveNotifications().length);
    }

    @Test
    public void largeIconPushShowsTheIconFetchedFromTheServer() throws Exception {
        host.push("message", "New costume", "style", "largeIcon", "iconUrl",
                host.platform.baseUrl() + "/img/icon.png");
        // Settling lets the icon fetch from the platform finish before the notification is read.
        host.settle();

        Notification notification = shadowOf(manager).getActiveNotifications()[0].getNotification();
        assertEquals(R.layout.ralnevan_sas_notification_largeicon, notification.contentView.getLayoutId());
        // Inflating the notification's remote views is what allows the shown image to be read.
        View shown = notification.contentView.apply(host.app, new FrameLayout(host.app));
        ImageView icon = shown.findViewById(R.id.ralnevan_sas_notification_image);
        // The fetched icon arrives as a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pushSettingIsSetAndReadOnTheServer() throws Exception {
        host.send("ralnevan.provideConfigs", host.configs());
        host.send("ralnevan.oauth.invokeAuthorizationProcess", "{\"prompt\":\"consent\"}");
        host.intent(host.browser());
        // The setting belongs to a logged-in user, so consent login runs first.
        host.settle();
        RalnevanSession session = RalnevanSession.getInstance(host.app);
        RemoteNotification remote = new RemoteNotification(RalnevanContext.getInstance(host.activity()), session);
        // Callback outcomes in order: "set", a boolean, or an error object.
        final List<Object> results = new ArrayList<Object>();

        remote.setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess() {
                results.add("set");
            }

            @Override
            public void onError(RalnevanError error) {
                results.add(error);
            }
        });
        host.settle();
        // The server's user record shows push off before the value is read back.
        assertFalse(host.platform.user(session.getAccessToken()).getBoolean("push_enabled"));

        remote.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess(boolean enabled) {
                results.add(enabled);
            }

            @Override
            public void onError(RalnevanError error) {
                results.add(error);
            }
        });
        host.settle();
        // "set" followed by false shows the read returns the value just written.
        assertEquals("[set, false]", results.toString());
    }
}
