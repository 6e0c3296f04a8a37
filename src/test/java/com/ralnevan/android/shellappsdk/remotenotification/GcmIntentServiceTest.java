package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.BillingStandIn;

import jp.ralnevan.am.g12020256.lite.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        BillingStandIn.install(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A GCM message reaches the receiver, which starts the service that handles it. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        new GcmBroadcastReceiver().onReceive(app, message);
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, GcmIntentService.class).equals(service.getComponent())) {
                GcmIntentService handler = Robolectric.buildIntentService(GcmIntentService.class,
                        service).create().get();
                ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, service));
            }
        }
    }

    @Test
    public void pushIsPostedTweakedAndItsTapOpensTheAppWithItsPayload() throws Exception {
        push("message", "Event starts", "collapseKey", "event", "style", "normal",
                "extras", "{\"page\":\"event\"}");

        StatusBarNotification[] posted = shadowOf(manager).getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("event", posted[0].getTag());
        Notification notification = posted[0].getNotification();
        assertEquals("Event starts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        assertArrayEquals(new long[] {0, 200, 100, 200, 100, 200}, notification.vibrate);

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Event starts", opened.getStringExtra("message"));
        assertEquals("event", new JSONObject(opened.getStringExtra("extras")).getString("page"));
    }

    @Test
    public void errorAndDeletedMessagesPostNothing() {
        push("message_type", "send_error", "message", "x");
        push("message_type", "deleted_messages", "message", "y");
        assertEquals(0, shadowOf(manager).getActiveNotifications().length);
        push("message", "z");
        assertTrue(shadowOf(manager).getActiveNotifications().length == 1);
    }
}
