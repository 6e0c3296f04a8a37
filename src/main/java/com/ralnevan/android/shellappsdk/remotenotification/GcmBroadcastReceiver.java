package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * Receives the GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each to
 * {@link GcmIntentService}, holding a wake lock until the service calls
 * {@link #completeWakefulIntent(Intent)}.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.ralnevan.android.shellappsdk.remotenotification.wakelockid";

    /**
     * Held for at most this long, in case the service never completes the intent.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();

    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));

        synchronized (activeWakeLocks) {
            int id = nextId++;
            if (nextId <= 0) {
                nextId = 1;
            }
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GcmBroadcastReceiver:" + id);
            // Not reference counted, so a release after the timeout has let it go does not throw.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            activeWakeLocks.put(id, wakeLock);
        }
        AppLog.verbose("GcmBroadcastReceiver", "Starting GcmIntentService: " + intent);
        context.startService(intent);
    }

    /**
     * Releases the wake lock taken for the intent in {@link #onReceive(Context, Intent)}. An intent
     * that did not come through this receiver holds no lock and is ignored.
     */
    public static void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                activeWakeLocks.remove(id);
            } else {
                AppLog.warn("GcmBroadcastReceiver", "No active wake lock id #" + id);
            }
        }
    }
}
