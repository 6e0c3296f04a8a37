/*
 * Registers the device with GCM for a sender ID and caches the returned registration ID in private
 * shared preferences, tagged with the app version code. register runs on an AsyncTask: checks and
 * the network call happen in the background, and the callback fires on the main thread.
 * getRegistrationId returns the cached ID only while the stored version code matches the current
 * one. After an app update it returns an empty string.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLog;

import java.io.IOException;

public class GcmRegistrar {
    RalnevanContext context;

    public GcmRegistrar(RalnevanContext ctx) {
        context = ctx;
    }

    final void saveRegistrationId(String registrationId) {
        // Save the regid together with the current app version.
        SharedPreferences prefs = getPreferences();
        // Stored beside the ID so getRegistrationId can detect that the app was updated.
        int appVersion = context.getApplicationInfo().getVersionCode();
        AppLog.verbose("GcmRegistrar", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("app_version", appVersion);
        // commit writes synchronously; this is acceptable here because register calls it from the
        // background thread.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return context.getContext().getSharedPreferences("com.ralnevan.android.shellappsdk.storage.gcm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String regid = prefs.getString("registration_id", "");
        // A registration ID saved under another app version is not returned.

        if (regid.isEmpty()) {
            AppLog.verbose("GcmRegistrar", "Registration not found.");
            return "";
        }

        // Falls back to Integer.MIN_VALUE, so a missing entry normally reads as a version change.
        int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
        if (registeredVersion != context.getApplicationInfo().getVersionCode()) {
            AppLog.verbose("GcmRegistrar", "App version changed.");
            return "";
        }
        return regid;
    }

    public void register(final String senderId, final RegistrationCallback callback) {
        new AsyncTask() {
            protected Throwable registerInBackground(Void... params) {
                Throwable error = null;
                // Failures are returned rather than thrown so onPostExecute can hand them to the
                // callback. A null result means success.
                if (senderId == null) {
                    error = new IllegalArgumentException("senderId is null");
                } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getContext()) != ConnectionResult.SUCCESS) {
                    error = new UnsupportedOperationException("Google Play Services unavailable");
                } else {
                    try {
                        // Blocking network call, which is why it runs inside doInBackground.
                        String regid = GoogleCloudMessaging.getInstance(context.getContext()).register(senderId);
                        saveRegistrationId(regid);
                    } catch (IOException ex) {
                        error = ex;
                    } catch (SecurityException ex) {
                        error = ex;
                    }
                }
                return error;
            }

            // Runs on the main thread via onPostExecute, so callback methods may touch the UI.
            protected void notifyResult(Throwable error) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(error);
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The cast succeeds because execute is given a Void array.
                return registerInBackground((Void[])params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                notifyResult((Throwable)obj);
            }
        }.execute(new Void[0]);
    }
}
