// Stands in for Google Play services' com.google.android.gms.common.ConnectionResult, which can't
// be had here. Only the status the code compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
