package jp.ralnevan.am.g12020256.lite;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;

final class PushNotificationTweaker extends RemoteNotificationClient
{
  final MainActivity activity;
  
  PushNotificationTweaker(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  public final void tweakNotification(Notification paramNotification, Context paramContext, Intent paramIntent)
  {
    // Adds the default sound (DEFAULT_SOUND, 0x1) to the notification's defaults.
    paramNotification.defaults |= 0x1;
    // No initial delay, then three 200 ms vibrations separated by 100 ms pauses.
    paramNotification.vibrate = new long[] { 0L, 200L, 100L, 200L, 100L, 200L };
  }
}
