/*
 * Stand-in for the PartyTrack ad-tracking SDK's Track class, which can't be had here. It sends
 * nothing: it logs each call and keeps what was reported, so runs and tests can see it.
 */
package it.partytrack.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private static final String TAG = "PartyTrack";
    private static final List<String> reported = new ArrayList<String>();
    private static boolean advertisementOptimize = true;

    public static void event(int eventId) {
        record("event " + eventId);
    }

    public static void payment(String itemName, int itemPrice, String itemPriceCurrency, int itemNum) {
        record("payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
    }

    public static void disableAdvertisementOptimize() {
        advertisementOptimize = false;
        record("disableAdvertisementOptimize");
    }

    public static boolean isAdvertisementOptimizeEnabled() {
        return advertisementOptimize;
    }

    public static List<String> getReported() {
        return reported;
    }

    private static void record(String call) {
        reported.add(call);
        Log.i(TAG, call);
    }
}
