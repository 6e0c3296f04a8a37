// Stands in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException,
// which can't be had here. The stand-in services never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
