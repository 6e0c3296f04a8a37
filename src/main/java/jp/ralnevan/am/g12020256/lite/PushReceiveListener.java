/*
 * Receive listener for remote notifications whose handleReceive extracts the payload from the
 * intent and discards it. It does not use its activity reference.
 */
package jp.ralnevan.am.g12020256.lite;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;

final class PushReceiveListener implements RemoteNotificationListener
{
  final MainActivity activity;
  
  PushReceiveListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void handleReceive(Context context, Intent intent)
  {
    RemoteNotification.extractPayloadFromIntent(intent);
  }
}
