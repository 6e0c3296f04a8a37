package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.request.FireInstallRequester;
import com.ralnevan.android.shellappsdk.request.FireInstallRequester.FireInstallParams;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

/**
 * Class used to support ad tracking
 *
 */
public class AdEventReporter {
	
	/**
	 * Name of the SharedPreferences file holding the first-launch flag; isFirstLaunch and
	 * markFirstLaunchComplete must use the same name.
	 */
	private static final String SENT_LAUNCH_EVENTS = "com.ralnevan.android.shellappsdk.api.AdEventReporter.sentLaunchEvents";
	
	/**
	 * Key in that file. An absent key reads as true, so a fresh install counts as a first launch.
	 */
	private static final String IS_FIRST_LAUNCH = "isFirstLaunch";
	
	private RalnevanContext context;
	
	private RalnevanSession session;
	
	/**
	 * @param context the RalnevanContext instance for the Ralnevan Shell App SDK 
	 * @param session the RalnevanSession instance for the Ralnevan Shell App SDK
	 */
	public AdEventReporter(RalnevanContext context, RalnevanSession session) {
		this.context = context;
		this.session = session;
	}
	
	/**
	 * sendLaunchEvent helper: performs request to the server
	 * 
	 * @param event the LaunchEvent object that was used to launch this app
	 * @param trackingCookie the tracking cookie
	 * @param adId the device advertising identifier
	 * @param callback the callback that will be invoked as soon as we have a real
	 *        server response to the fire install request
	 */
	final void requestLaunchEvent(LaunchEvent event, String trackingCookie, String adId,
			final OnSendLaunchEventComplete callback) {
		// A new requester is built for each call. ResponseCallback persists the flag before it
		// calls back.
		new FireInstallRequester(context, session).requestFireInstall(
				new FireInstallParams(context, session, trackingCookie, adId),
				new ResponseCallback(this, callback));
	}

	/**
	 * sendLaunchEvent helper: Response handler uses this
	 * 
	 * @return whether this is the first time the app is launched from
	 *         sendLaunchEvent
	 */
	private boolean isFirstLaunch() {
		SharedPreferences settings = context.getContext()
				.getSharedPreferences(SENT_LAUNCH_EVENTS, Context.MODE_PRIVATE);
		// Stays true until markFirstLaunchComplete writes false, so a failed or unanswered request
		// is sent again on the next launch.
		return settings.getBoolean(IS_FIRST_LAUNCH, true);
	}

	/**
	 * sendLaunchEvent helper: Response handler uses this to persist
	 * 
	 * @return whether successfully persisted
	 */
	final boolean markFirstLaunchComplete() {
		SharedPreferences settings = context.getContext()
				.getSharedPreferences(SENT_LAUNCH_EVENTS, Context.MODE_PRIVATE);
		// commit() writes synchronously and returns false if the write fails.
		return settings.edit().putBoolean(IS_FIRST_LAUNCH, false)
				.commit();
	}

	/**
	 * sendLaunchEvent helper: builds information about how to launch the App
	 * 
	 * @return the intent Uri for launching the App, as a string
	 */
	final String buildLaunchData() {
		return ShellUtils.buildIntentUri(context, session).toString();
	}

	/************************************************************
	 *                     sendLaunchEvent                      *
	 ***********************************************************/

	/**
	 * Reports the launch event to the server on the first launch and saves that it was sent.
	 * On later launches the listener gets success with launchBrowser false and the
	 * App's launch data, without a request.
	 * 
	 * @param event the LaunchEvent object that was used to launch this app
	 * @param listener callback that will be invoked whether first launch or not
	 */
	public void sendLaunchEvent(LaunchEvent event,
			OnSendLaunchEventComplete listener) {
		String trackingCookie = session.getTrackingCookie();
		// Checked before the first-launch flag, so a missing cookie gives an error even on later
		// launches. listener must not be null on this path or on the repeat-launch path.
		if (trackingCookie == null) {
			listener.onError(new RalnevanError(
					ErrorMap.ILLEGAL_STATE.getCode(),
					"Tracking cookie is not ready"));
			return;
		}
		
		// The flag is cleared only after a server success, so calls made before that response each
		// send a request.
		if (!isFirstLaunch()) {
			listener.onSuccess(false, buildLaunchData());
			return;
		}

		// The ad ID is fetched first. ReadyCallback then reads it from the helper's cache and
		// makes the request.
		AdvertisingIdHelper.prefetchAsync(context.getContext(),
				new ReadyCallback(this, event, trackingCookie, listener));
	}

	/**
	 * Used to notify when launch event has been reported (fire install)
	 *
	 */
	public interface OnSendLaunchEventComplete {

		/**
		 * Callback with success and the launch data.
		 * 
		 * @param launchBrowser flag for launching the browser
		 * @param launchData the Uri to open in the browser when launchBrowser is true,
		 * 				otherwise the App's launch data
		 */
		public void onSuccess(boolean launchBrowser, String launchData);
		
		/**
		 * Callback with error
		 * @param error the RalnevanError that occurred
		 */
		public void onError(RalnevanError error);
		
	}
}
