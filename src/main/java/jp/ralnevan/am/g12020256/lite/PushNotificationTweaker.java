/*
 * Adjusts the Notification passed to tweakNotification by adding the default sound and a fixed
 * vibration pattern.
 */
package jp.ralnevan.am.g12020256.lite;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;

final class PushNotificationTweaker extends RemoteNotificationClient
{
  final MainActivity activity;
  
  PushNotificationTweaker(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void tweakNotification(Notification notification, Context context, Intent intent)
  {
    // Adds the default sound to the notification's defaults.
    notification.defaults |= Notification.DEFAULT_SOUND;
    // Android reads this as a 0 ms delay followed by alternating on and off times: three 200 ms
    // buzzes separated by 100 ms pauses.
    notification.vibrate = new long[] { 0L, 200L, 100L, 200L, 100L, 200L };
  }
}
