/*
 * Handles incoming GCM intents on a worker thread. "send_error" and "deleted_messages" messages
 * are only logged. A "gcm" message goes first to the registered client, then to the registered
 * listener, and otherwise becomes a status-bar notification built by showNotification. The client
 * and listener are static fields shared by every instance and set through the static setters.
 * showNotification builds either a custom RemoteViews layout, found by resource name, or the
 * standard notification. postNotification lets the client adjust it before posting under the
 * payload's collapse key.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.util.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock held by {@code GcmBroadcastReceiver}.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Null means no listener is registered, so dispatchIntent falls back to showNotification.
	 */
	private static RemoteNotificationListener listener = null;
	/**
	 * Null means no client: every "gcm" message is dispatched and notifications are posted
	 * unmodified.
	 */
	private static RemoteNotificationClient client = null;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Builds a notification from the intent's payload, with the app label as title and the app
	 * icon. It posts the notification directly, or after an icon download.
	 */
	public static void showNotification(Context context, Intent intent) {
		CharSequence title = "";
		// Stays 0 if the package lookup fails, which suppresses the notification entirely below.
		int icon = 0;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			title = pm.getApplicationLabel(info);
			if (title == null)
				title = "";
			icon = info.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
		String tickerText = payload.getMessage();
		String text = payload.getMessage();
		// Without a positive icon resource ID nothing is built or posted.
		if (icon > 0) {
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());

			// Tapping the notification opens the app's launch activity, passing the message and
			// all payload extras serialized as one JSON string.
			Intent onClickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			onClickIntent.putExtra("message", payload.getMessage());
			Map<String, Object> extras = payload.getExtras();

			try {
				JSONObject json = new JSONObject();
				// A JSONException while copying leaves the "extras" extra unset, but the
				// notification is still posted.
				for (String key : extras.keySet()) {
					json.put(key, extras.get(key));
				}
				onClickIntent.putExtra("extras", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request code is the current time truncated to int, so successive notifications
			// get distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras if a matching
			// one already exists.
			PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Clearing defaults turns off the default sound, vibration and lights. Auto-cancel
			// dismisses the notification when it is tapped.
			notification.defaults = 0;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = onClickPendingIntent;

			// getIdentifier returns 0 when the host app lacks the named resource. The custom
			// layout is used only if all of these are found.
			int imageId = context.getResources().getIdentifier("ralnevan_sas_notification_image", "id", context.getPackageName());
			int titleId = context.getResources().getIdentifier("ralnevan_sas_notification_title", "id", context.getPackageName());
			int textId = context.getResources().getIdentifier("ralnevan_sas_notification_text", "id", context.getPackageName());
			int timeId = context.getResources().getIdentifier("ralnevan_sas_notification_time", "id", context.getPackageName());
			String time;
			int notificationLayoutId;
			// The large-icon style shows the default locale's date and time. Other styles show
			// only the time, for example "3:05 PM".
			if (RemoteNotificationPayload.STYLE_LARGEICON.equals(payload.getStyle())) {
				notificationLayoutId = context.getResources().getIdentifier("ralnevan_sas_notification_largeicon", "layout", context.getPackageName());
				time = DateFormat.getInstance().format(new Date());
			} else {
				notificationLayoutId = context.getResources().getIdentifier("ralnevan_sas_notification_normal", "layout", context.getPackageName());
				time = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(System.currentTimeMillis()));
			}

			// The custom layout requires Gingerbread or later, all five resources, and either a
			// non-empty icon URL or the large-icon style. Otherwise the standard layout is filled
			// in with setLatestEventInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && notificationLayoutId > 0 && imageId > 0 && titleId > 0 && textId > 0 && timeId > 0 && ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || RemoteNotificationPayload.STYLE_LARGEICON.equals(payload.getStyle()))) {
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), notificationLayoutId);
				remoteViews.setTextViewText(titleId, title);
				remoteViews.setTextViewText(textId, text);
				remoteViews.setTextViewText(timeId, time);

				notification.contentView = remoteViews;

				if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
					// Copied into a final local so the anonymous loader can read it, since icon is
					// reassigned above.
					final int defaultIcon = icon;
					// The notification is posted once the icon has been downloaded
					new BitmapLoader(){
						// Runs on the main thread after the download and falls back to the app
						// icon when the bitmap is null.
						protected void showBitmap(Bitmap bitmap) {
							if (bitmap != null)
								remoteViews.setImageViewBitmap(imageId, bitmap);
							else
								remoteViews.setImageViewResource(imageId, defaultIcon);
							postNotification(context, payload.getCollapseKey(), notification, intent);
						}

						@Override
						protected void onPostExecute(Object obj) {
							showBitmap((Bitmap) obj);
						}
					}.execute(new String[]{payload.getIconUrl()});
					// Returning here keeps the notification from being posted twice; the loader
					// posts it once the download ends.
					return;
				} else {
					// Large-icon style with no URL shows the app icon in the custom layout.
					remoteViews.setImageViewResource(imageId, icon);
				}
			} else {
				notification.setLatestEventInfo(context, title, text, onClickPendingIntent);
			}
			postNotification(context, payload.getCollapseKey(), notification, intent);
		}

	}

	/**
	 * Dispatches an intent to the registered listener. If no listener is
	 * registered, the default behavior is to create a notification.
	 */
	private void dispatchIntent(Intent intent) {
		// Reading the static field into a local keeps the null check and the call on the same
		// object if setListener runs meanwhile.
		RemoteNotificationListener listener = GcmIntentService.listener;
		if (listener != null) {
			listener.handleReceive(GcmIntentService.this, intent);
		} else {
			GcmIntentService.showNotification(GcmIntentService.this, intent);
		}
	}

	public static void setClient(RemoteNotificationClient client) {
		GcmIntentService.client = client;
	}

	public static void setListener(RemoteNotificationListener listener) {
		GcmIntentService.listener = listener;
	}

	/**
	 * The client may modify the notification before it is shown. The fixed ID 1 with the collapse
	 * key as tag means a new notification replaces an earlier one with the same key.
	 */
	static void postNotification(final Context context, String collapseKey, Notification notification, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (client != null) {
			client.tweakNotification(notification, context, intent);
			AppLog.verbose("GcmIntentService", "RemoteNotificationClient.tweakNotification is invoked:" + notification + ":" + client + ":" + context + ":" + intent);
		}
		manager.notify(collapseKey, 1, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.info("GcmIntentService", "Received Intent: " + intent.toString());
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

		// An intent with no extras is not dispatched at all, but still reaches
		// completeWakefulIntent.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; any other message type
			 * is ignored.
			 **/
			if ("send_error".equals(messageType)) {
				AppLog.error("GcmIntentService", "Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				AppLog.info("GcmIntentService", "Deleted messages on server: " + extras.toString());
			} else if ("gcm".equals(messageType)) {
				// A client returning true claims the message; otherwise the listener or the
				// default notification handles it.
				if (client != null && client.handleMessage(this, intent)) {
					AppLog.verbose("GcmIntentService", "RemoteNotificationClient.handleMessage is invoked and returns true:" + client + ":" + this + ":" + intent);
				} else {
					dispatchIntent(intent);
				}
			}
		}
		// Reached for every message type and for empty extras, so the wake lock is always
		// released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
