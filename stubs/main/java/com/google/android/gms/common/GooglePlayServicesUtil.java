// Stands in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
// can't be had here. The stand-in services are always present, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
