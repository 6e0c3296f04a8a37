package com.ralnevan.android.shellappsdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.handlers.ShowSheetHandler;
import com.ralnevan.android.shellappsdk.request.ClientUpdatesRequester;
import com.ralnevan.android.shellappsdk.request.ClientUpdatesRequester.ClientUpdatesParams;
import com.ralnevan.android.shellappsdk.request.ClientUpdatesRequester.ClientUpdatesResponse;
import com.ralnevan.android.shellappsdk.request.GooglePlayScraper;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmButtonsCallback;
import com.ralnevan.android.shellappsdk.widget.ConfirmCallback;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to notify client proactively with managed appeal dialogs
 *
 */
public class RalnevanNotification {
	
	private static final String LOG_TAG = "RalnevanNotification";
	/**
	 * Name of the SharedPreferences file holding both appeal times.
	 */
	private static final String PREFERENCES_NAME = "com.ralnevan.android.shellappsdk.ralnevanNotification";
	private static final String SHELLAPP_SDK_NAME = "ralnevan-shellapp-sdk-android";
	private static final String LAST_CLIENT_UPDATE_APPEAL_TIME = "last_client_update_appeal_time";
	/**
	 * Stored per user as "last_user_upgrade_appeal_time.<access token>", with "0" in place of a
	 * missing token.
	 */
	private static final String LAST_USER_UPGRADE_APPEAL_TIME = "last_user_upgrade_appeal_time";
	
	/**
	 * Created on the first getInstance call and then shared. It holds per-run state, so only one
	 * checkAndNotify run can be active at a time.
	 */
	private static RalnevanNotification instance;

	private SharedPreferences preferences;
	RalnevanContext context;

	// session (call) specific fields
	private RalnevanWebView webView;
	/**
	 * Set at the start of a run. A non-null webView marks a run in progress, and finishCheck or
	 * handleError clear it.
	 */
	private OnComplete callback;
	/**
	 * Set by ClientUpdatesCallback before checkUserUpgrade. Every later step reads it.
	 */
	ClientUpdatesResponse clientUpdates;
	
	/*=================================
	 * Initialization & lazy singleton
	 *=================================*/
	
	private RalnevanNotification(RalnevanContext context) {
		this.context = context;
		Context androidContext = context.getContext();
		this.preferences = androidContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Not synchronized. Later calls return the first instance and ignore their context argument.
	 */
	public static RalnevanNotification getInstance(RalnevanContext context) {
        if (instance == null) {
            instance = new RalnevanNotification(context);
        }
        return instance;
    }

	
	/**
	 * One run of checkAndNotify, check for User Upgrade
	 */
	final void checkUserUpgrade() {
		
		// No upgrade appeal wanted, so go straight to the client update check.
		if(!clientUpdates.getUpgradeAppealRequired()) {
			checkClientUpdate();
			return;
		}
				
		// Skip the appeal if it was already shown within the appeal interval
		long lastTimeSec = getUserUpgradeAppealTime();
		long currentTimeSec = context.getCurrentTimeSeconds();
		long intervalSec = clientUpdates.getUpgradeAppealInterval();
		// For example, last 1000, interval 3600 and now 4000 give 4600 > 4000, so the appeal is
		// skipped. With nothing saved, last is 0.
		if (lastTimeSec + intervalSec > currentTimeSec) {
			AppLog.debug(LOG_TAG, "Skipped user upgrade appeal due to interval: "
					+ "lastTimeSec="+new Date(lastTimeSec*1000)
					+ ", interval="+intervalSec
					+ ", now="+new Date(currentTimeSec*1000));
			checkClientUpdate();
			return;
		}
		
		// Show dialogs to attempt user upgrade
		showUserUpgradeDialog();
	}
	
	/**
	 * Save the last time of ClientUpdates appeal
	 * @param timeSeconds - epoch time in seconds
	 */
	void saveClientUpdateAppealTime(long timeSeconds) {		
		// apply() writes asynchronously and reports no failure.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LAST_CLIENT_UPDATE_APPEAL_TIME, timeSeconds);
		editor.apply();
	}
	
	/**
	 * Runs checkAndNotify with a callback that only logs the result.
	 * 
	 * @param context the RalnevanContext instance
	 * @param webView for async UI operations
	 * @param event to report launch, resume to the server
	 */
	public static void notifyIfNeeded(final RalnevanContext context, 
			final RalnevanWebView webView,
			final Event event) {
		
		// The null checks only log. No callback is invoked.
		if (context == null) {
			AppLog.error(LOG_TAG, "RalnevanContext is null");
			return;
		}
		if(webView == null) {
			AppLog.error(LOG_TAG, "RalnevanWebView is null");
			return;
		}
		// Results reach only the log, through NullCompleteCallback.
		getInstance(context).checkAndNotify(webView, event, new NullCompleteCallback());
	}

	/**
	 * When an error occurs for ClientUpdate or UserUpgrade (API communication, user error)
	 * Reset states and pass error back to client
	 */
	void handleError(RalnevanError error) {
		// Clearing webView ends the run, so checkAndNotify can start a new one.
		webView = null;
		if (callback != null) {
			callback.onError(error);
		}
	}
	
	void sendUserUpgradeRequest(Runnable retryCheck) {
		JSONObject params = new JSONObject();
		try {
			// With literal keys and only string or int values, put does not throw here. The
			// checked exception is rethrown unchecked.
			params.put("client_id", webView.getRalnevanSession().getRefreshToken());
			params.put("sdk_name", SHELLAPP_SDK_NAME);
			params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
			params.put("package", context.getApplicationInfo().getPackageName());
			params.put("service", "user_upgrade");
			params.put("required_grade", 2);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Show the user upgrade sheet and run retryCheck on its response
		ShowSheetHandler shower = new ShowSheetHandler();
		// JsonResponseCallback runs retryCheck on any response and ignores its content.
		shower.handle(webView, params, new JsonResponseCallback(this,retryCheck));
	}
	
	/**
	 * Compares versions before attempting to display update dialog
	 * (Should only be called from GooglePlayScraper success callback)
	 * @param playStoreVersion - Play Store version result
	 */
	void checkStoreVersion(final String playStoreVersion) {
		AppLog.info(LOG_TAG, "Comparing software version: storeVersion=" +
				playStoreVersion + ", expectedVersion=" + clientUpdates.getLatestBuildVersion());
		
		// An unknown store version still shows the dialog
		boolean storeOutdated = playStoreVersion != null && !playStoreVersion.isEmpty()
				&& !playStoreVersion.equals(clientUpdates.getLatestBuildVersion());
		// A known but different version, e.g. store "1.2.0" against latest "1.3.0", ends the run
		// with success and shows no dialog.
		if (storeOutdated) {
			AppLog.warn(LOG_TAG, "Latest build version not on the Store");
			finishCheck();
			return;
		}
		
		showUpdateDialog();
	}
	
	/**
	 * Shows an alert, or reports an error if the activity is finishing
	 */
	private void showAlert(String message,
			ConfirmCallback onClose,
			DialogInterface.OnCancelListener onCancel) {
		// webView's Context must be an Activity, or the cast throws.
		Activity activity = (Activity)webView.getContext();
		// A finishing Activity cannot show the dialog, so the run ends through handleError with
		// code 10012.
		if (activity.isFinishing()) {
			AppLog.error(LOG_TAG, "Activity is finishing");
			RalnevanError error = new RalnevanError(RalnevanError.ILLEGAL_STATE,
					"Activity is finishing");
			handleError(error);
			return;
		}

		context.getWidgetManager().showConfirmWithListener(activity,
				"お知らせ",
				message,
				"OK",
				onClose,
				onCancel);
	}
	
	/**
	 * Shows a yes/no confirm, or reports an error if the activity is finishing
	 */
	private void showConfirm(String message,
			ConfirmButtonsCallback callback,
			DialogInterface.OnCancelListener onCancel) {
		Activity activity = (Activity)webView.getContext();
		if (activity.isFinishing()) {
			AppLog.error(LOG_TAG, "Activity is finishing");
			RalnevanError error = new RalnevanError(RalnevanError.ILLEGAL_STATE,
					"Activity is finishing");
			handleError(error);
			return;
		}
		context.getWidgetManager().showTwoButtonConfirmWithListener(activity,
				"お知らせ",
				message,
				"はい",
				"いいえ",
				callback,
				onCancel);
	}
	
	/**
	 * Asks the user whether to upgrade, then goes on with the client update check
	 */
	private void showUserUpgradeDialog() {
		// Show a dialog asking if the user would like to upgrade
		showConfirm(clientUpdates.getUpgradeAppealMessage(),
				new UpgradeAppealListener(this),
				new AppealCancelRetry(this));
	}
	
	/**
	 * Save user upgrade appeal time
	 */
	final void saveUserUpgradeAppealTime(long timeSeconds) {
		// Keyed per access token so each user has their own interval. A missing token falls back
		// to the shared key "0".
		String userKey = webView.getRalnevanSession().getAccessToken();
		String key = userKey != null ? userKey : "0";
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LAST_USER_UPGRADE_APPEAL_TIME + "." + key, timeSeconds);
		editor.apply();
	}
	
	/**
	 * Checks whether a client update should be appealed and shows the matching dialog.
	 * An optional update is only appealed once per appeal interval and only when
	 * the Play Store already has the latest build.
	 */
	final void checkClientUpdate() {
		// prevent networking when not needed
		if(!clientUpdates.getUpdateAvailable()) {
			finishCheck();
			return;
		}

		// A required update without a store URL only shows its message
		boolean blankUrl = "about:blank".equals(clientUpdates.getUpdateUrl());
		if (clientUpdates.getUpdateRequired() && blankUrl) {
			// Shown regardless of the appeal interval and without a store lookup.
			showAlert(clientUpdates.getUpdateMessage(),
					new AppealOkListener(this),
					new AppealCancelListener(this));
			return;
		}

		// Abort if the client-updates appeal has been shown within the appeal interval
		long lastTimeSec = getClientUpdateAppealTime();
		long currentTimeSec = context.getCurrentTimeSeconds();
		long intervalSec = clientUpdates.getUpdateAppealInterval();
		if (lastTimeSec + intervalSec > currentTimeSec) {
			AppLog.debug(LOG_TAG, "Skipped client update appeal due to interval: "
					+ "lastTimeSec=" + new Date(lastTimeSec * 1000)
					+ ", interval=" + intervalSec
					+ ", now=" + new Date(currentTimeSec * 1000));
			finishCheck();
			return;
		}
		
		// Fetch the published app version from Play Store, so we could bypass
		// the prompt if the store doesn't yet have the latest build.
		// The update dialog is shown from the callback.
		String packageName = context.getApplicationInfo().getPackageName();
		// For example, package com.example.app gives "...details?id=com.example.app&hl=ja". The
		// system property ralnevan.playStoreUrl can name another store page in place of Google Play's.
		String playStoreUrl = System.getProperty("ralnevan.playStoreUrl",
				"https://play.google.com/store/apps/details?id=") + packageName + "&hl=ja";
		// The run continues in StoreVersionCallback. A scrape failure ends it with an error.
		new GooglePlayScraper(context).scrape(playStoreUrl,new StoreVersionCallback(this));
	}
	
	/**
	 * display dialog informing the user of an available update
	 * from the Google Play Store, optional update and required update
	 */
	final void showUpdateDialog() {
		// A required update keeps showing its alert; an optional one asks once
		if (clientUpdates.getUpdateRequired()) {
			// OK and cancel reopen this alert, so the run does not finish here. A further
			// checkAndNotify from the same Activity gets the already-running error.
			showAlert(clientUpdates.getUpdateMessage(),
					new UpgradeOkListener(this),
					new UpgradeCancelListener(this));
		} else {
			// Either button saves the appeal time; cancelling does not.
			showConfirm(clientUpdates.getUpdateMessage(),
					new ClientUpdateListener(this),
					new CancelListener(this));
		}
	}
	
	/**
	 * alias to: context.openInBrowser()
	 */
	final void openStore() {
		Activity activity = (Activity)webView.getContext();
		if (activity.isFinishing()) {
			AppLog.error(LOG_TAG, "Activity is finishing");
			RalnevanError error = new RalnevanError(RalnevanError.ILLEGAL_STATE,
					"Activity is finishing");
			handleError(error);
			return;
		}
		// Opens the update URL from the ClientUpdates response.
		context.openInBrowser(activity, Uri.parse(clientUpdates.getUpdateUrl()));
	}
	
	/*=================================
	 * Shared Preferences persistence
	 *=================================*/
	
	/**
	 * @return the last time client update was appealed (either OK or Cancel) as epoch in seconds
	 */
	private long getClientUpdateAppealTime() {		
		// Returns 0 when nothing was saved, so the first check is not held back by the interval.
		return preferences.getLong(LAST_CLIENT_UPDATE_APPEAL_TIME, 0);
	}

	/**
	 * @return the last time user upgrade was appealed (either OK or Cancel) as epoch in seconds
	 */
	private long getUserUpgradeAppealTime() {		
		String userKey = webView.getRalnevanSession().getAccessToken();
		String key = userKey != null ? userKey : "0";
		return preferences.getLong(LAST_USER_UPGRADE_APPEAL_TIME + "." + key, 0);
	}

	/*=================================
	 * GUI event related
	 *=================================*/
	
	/**
	 * Run final cleanup, callback success to client
	 */
	final void finishCheck() {
		// webView is cleared before the client is told, so the callback may start another check.
		webView = null;
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Check for messages and display alerts if there are any.
	 * 
	 * @param webView for async UI operations
	 * @param event to report launch, resume to the server
	 * @param callback for success/error callbacks
	 */
	public void checkAndNotify(final RalnevanWebView webView, Event event, OnComplete callback) {
		// A run held by a webView from another Context is dropped so the new one can start.
		// webView must not be null here.
		if (this.webView != null && webView.getContext() != this.webView.getContext()) {
			AppLog.warn(LOG_TAG, "Releasing orphaned RalnevanWebView reference");
			this.webView = null;
		}
		// If a run is in progress in the same Context, the call is refused with code 10012 and the
		// running check is left alone.
		if (this.webView != null) {
			AppLog.error(LOG_TAG, "checkAndNotify() is already running");
			if (callback != null) {
				callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "checkAndNotify() is already running"));
			}
			return;
		}
		
		// Checked before any state is stored, so a refused call leaves no run in progress.
		if (!webView.getRalnevanSession().isInitialized()) {
			AppLog.error(LOG_TAG, "RalnevanSession is not initialized yet");
			if (callback != null) {
				callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "RalnevanSession is not initialized yet"));
			}	
			return;
		}
		
		// setup for checkAndNotify processing
		this.webView = webView;
		// Both fields are set before the request, because the callbacks read them.
		this.callback = callback;
		
		// Retrieve ClientUpdates then check User Upgrade first
		new ClientUpdatesRequester(this.context, this.webView.getRalnevanSession()).requestUpdates(
				new ClientUpdatesParams(context, event),
				new ClientUpdatesCallback(this));
	}

	/**
	 * 
	 * Used to report current lifecycle activity and
	 * a plaintext value of a String. These values are
	 * sent to the server
	 *
	 */
	public enum Event {
		/**
		 * getValue() is the string sent to the server.
		 */
		LAUNCH("launch"), 
		RESUME("resume");
		private String mValue;
		
		private Event(String value) {
			mValue = value;
		}
		
		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Used to notify whenever RalnevanNotification has finished checking for messages (or error)
	 *
	 */
	public interface OnComplete {

		public void onSuccess();

		public void onError(RalnevanError error);

	}
}
