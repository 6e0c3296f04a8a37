// Stands in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, which
// can't be had here. Registration answers an id computed from the app and the sender ids; message
// types are read from the message intent as GCM delivers them.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The same app and sender ids always give the same registration id.
     */
    public String register(String... senderIds) throws IOException {
        String name = context.getPackageName() + ":" + String.join(",", senderIds);
        String registrationId = "APA91b" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Log.d("GoogleCloudMessaging", "register " + name + " -> " + registrationId);
        return registrationId;
    }

    /**
     * The "message_type" extra of a GCM message intent; a plain message carries none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
