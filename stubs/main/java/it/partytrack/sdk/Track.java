/*
 * Stand-in for the PartyTrack ad-tracking SDK's Track class, which can't be had here. It sends
 * nothing: it logs each call under the tag "PartyTrack", so runs and tests can see it.
 */
package it.partytrack.sdk;

import android.util.Log;

public class Track {
    private static final String TAG = "PartyTrack";

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, int itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
    }

    public static void disableAdvertisementOptimize() {
        Log.i(TAG, "disableAdvertisementOptimize");
    }
}
