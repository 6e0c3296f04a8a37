/*
 * Reads the Google Play Services advertising ID and limit-ad-tracking flag through a singleton,
 * and keeps a static cache of the ID that callers read with getCachedAdId. prefetchAsync fills
 * that cache by calling cacheAdvertisingId and then notifies a CompletionListener. When called
 * from the main looper, the work runs in an AsyncTask; otherwise it runs inline. The cache is
 * filled only when an ID exists and limit ad tracking is off. The cache flag and value are shared
 * static state, read and written through class-synchronized methods. The constructor requires the
 * Play Services version meta-data in the app's manifest and throws RuntimeException when it cannot
 * be found.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper {
	/**
	 * Created on the first getInstance call and never replaced, so the advertising info read in
	 * its constructor is what every later getId and isLimitAdTrackingEnabled call reports.
	 */
	private static AdvertisingIdHelper instance = null;
	/**
	 * Set to true by setCachedAdId even when the stored value is null; while it is true,
	 * cacheAdvertisingId does nothing.
	 */
	private static boolean adIdCached = false;
	private static String cachedAdId = null;
	
	/**
	 * Stays null when getAdvertisingIdInfo threw one of the caught exceptions; getId then returns
	 * null and isLimitAdTrackingEnabled returns true, so nothing gets cached.
	 */
	private Info advertisingInfo = null;

	private AdvertisingIdHelper(Context context) {
		this.initAdvertisingInfo(context);
	}

	public static AdvertisingIdHelper getInstance(Context context) {
		if (AdvertisingIdHelper.instance == null) {
			AdvertisingIdHelper.instance = new AdvertisingIdHelper(context);
		}

		return AdvertisingIdHelper.instance;
	}

	public static void prefetchAsync(final Context context, final CompletionListener listener) {
		// getAdvertisingIdInfo may not run on the main thread (the IllegalStateException caught
		// below), so from the main looper the fetch moves to a background task and the listener
		// runs afterwards on the main thread. From any other thread both happen inline on the
		// caller's thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			final AsyncTask<Void, Void, Void> cacheTask = new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... params) {
					AdvertisingIdHelper.cacheAdvertisingId(context);
					return null;
				}
	
				@Override
				protected void onPostExecute(Void voidResult) {
					super.onPostExecute(voidResult);
					listener.onComplete();
				}
			};
	
			cacheTask.execute();
		} else {
			AdvertisingIdHelper.cacheAdvertisingId(context);
			listener.onComplete();
		}
	}

	/**
	 * Public, so callers can seed the cache directly, and any later cacheAdvertisingId call then
	 * leaves it alone.
	 */
	public synchronized static void setCachedAdId(String advertisingId) {
		AdvertisingIdHelper.adIdCached = true;
		AdvertisingIdHelper.cachedAdId = advertisingId;
	}

	/**
	 * For example, an ID with limit ad tracking off is stored. With limit ad tracking on, or with
	 * no info fetched, nothing is stored and the flag stays false, so a later call tries again
	 * against the same singleton.
	 */
	static void cacheAdvertisingId(Context context) {
		if (!AdvertisingIdHelper.isAdIdCached()) {
			AdvertisingIdHelper adIdHelper = AdvertisingIdHelper.getInstance(context);
			String advertisingId = adIdHelper.getId();
			boolean isLat = adIdHelper.isLimitAdTrackingEnabled();

			// Don't cache until adId exists and LAT is not enabled,
			// so no ID is persisted for users who have LAT enabled.
			if (advertisingId == null || isLat) {
				AppLog.error("AnalyticsEvent", "Did not cache advertising id.");
			} else {
				AdvertisingIdHelper.setCachedAdId(advertisingId);
			}
		}
	}

	public synchronized static boolean isAdIdCached() {
		return AdvertisingIdHelper.adIdCached;
	}

	public synchronized static String getCachedAdId() {
		return AdvertisingIdHelper.cachedAdId;
	}

	/**
	 * Fails fast with RuntimeException when the PackageManager, the meta-data bundle or its Play
	 * Services version key is missing. Failures from getAdvertisingIdInfo itself are only logged
	 * and leave advertisingInfo null.
	 */
	private void initAdvertisingInfo(Context context) {
		final String pkgName = context.getPackageName();
		ApplicationInfo ai = null;

		// Determine whether Google Play Services are available
		final PackageManager pm = context.getPackageManager();
		if (pm != null) {
			try {
				ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

				if (ai != null) {
					if (ai.metaData == null) {
						throw new RuntimeException("Could not find meta data for Google Play Services");
					} else if (ai.metaData.get("com.google.android.gms.version") == null) {
						throw new RuntimeException("Could not find meta data for Google Play Services");
					} else {
						AppLog.verbose("AdIdHelper", "Found meta data for Google Play Services");
					}
				} else {
					throw new RuntimeException("Invalid ApplicationInfo");
				}

				// now determine whether the library can be initialized
				try {
					advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				} catch (IllegalStateException e) {
					AppLog.warn("AdIdHelper", "indicating this method was called on the main thread: ", e);
				} catch (GooglePlayServicesNotAvailableException e) {
					AppLog.warn("AdIdHelper", "Google Play is not installed on this device: ", e);
				} catch (GooglePlayServicesRepairableException e) {
					AppLog.warn("AdIdHelper", "there was a recoverable error connecting to Google Play Services: ", e);
				} catch (IOException e) {
					AppLog.warn("AdIdHelper", "signaling connection to Google Play Services failed: ", e);
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(
						"Exception while searching for Google Play Services meta data: " + e.getMessage());
			}
		} else {
			throw new RuntimeException(
					"Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
		}
	}

	public String getId() {
		if (advertisingInfo != null) {
			return advertisingInfo.getId();
		}

		return null;
	}

	public boolean isLimitAdTrackingEnabled() {
		if (advertisingInfo != null) {
			return advertisingInfo.isLimitAdTrackingEnabled();
		}

		// Reports tracking as limited when no info exists, so a missing ID is treated like an
		// opted-out user.
		return true;
	}
}
