/*
 * Remote-notification client for MainActivity whose handleMessage only extracts the payload from
 * the incoming intent.
 */
package jp.ralnevan.am.g12020256.lite;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;

final class PushNotificationClient extends RemoteNotificationClient
{
  final MainActivity activity;
  
  PushNotificationClient(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final boolean handleMessage(Context context, Intent intent)
  {
    // The extracted payload is not kept, and the method returns false for every intent.
    RemoteNotification.extractPayloadFromIntent(intent);
    return false;
  }
}
