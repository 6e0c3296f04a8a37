/*
 * Collects device identifiers once, in the constructor: the Wi-Fi MAC address, a device ID, a UUID
 * from UuidStore and the network operator name. Each is stored in a field with a non-null
 * fallback. The device ID falls back from the telephony device ID to the MAC address and then to a
 * UUID, so the read order matters. The static getters return Build fields. The package getters
 * query the PackageManager on every call and turn NameNotFoundException into RuntimeException.
 */
package com.ralnevan.android.shellappsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	/**
	 * The application context is kept, not the activity; generateUuid and the package queries use
	 * it after construction.
	 */
	private Context context;
	private String macAddress;
	private String deviceId;
	private String uuid;
	private String networkOperatorName;

	public DeviceInfo(Activity activity) {
		this.context = activity.getApplicationContext();
		// Must run before readDeviceId, which falls back to macAddress.
		readMacAddress(activity);
		readDeviceId(activity);
		readUuid(activity);
		readNetworkOperatorName(activity);
	}

	private void readMacAddress(Activity activity) {
		try {
			// get MAC address
			WifiManager wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} catch (SecurityException e) {
			AppLog.info("Characteristics",
					"Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
			AppLog.verbose("Characteristics", "The exception is:", e);
		}

		// A denied permission leaves macAddress null; the empty string here is what makes
		// readDeviceId skip the MAC fallback.
		if (macAddress == null) {
			macAddress = "";
		}
	}

	/**
	 * Picks the first available of: a non-null telephony device ID, a non-empty MAC address, a
	 * UUID from UuidStore. For example, a device with no telephony ID but a Wi-Fi MAC gets the MAC
	 * as its device ID.
	 */
	private void readDeviceId(Activity activity) {
		try {
			// If we are a phone, get the IMEI
			TelephonyManager telephonyManager = ((TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE));
			String deviceIdString = telephonyManager.getDeviceId();
			if (deviceIdString != null) {
				deviceId = deviceIdString;
				return;
			}
		} catch (SecurityException e) {
			AppLog.info("Characteristics",
					"Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
			AppLog.verbose("Characteristics", "The exception is:", e);
		}

		// If we are a wifi device, get the mac address
		if (macAddress != null && macAddress.length() > 0) {
			deviceId = macAddress;
		} else {
			AppLog.info("Characteristics",
					"device has no Telephony or Wifi id");

			String uuid = generateUuid();
			if (uuid == null) {
				AppLog.error("Characteristics", "Unexpected error:UUID is null.");
				// Literal fallback, so deviceId is never left null.
				deviceId = "DEAD-BEEF";
			} else {
				deviceId = uuid;
			}
		}
	}

	private void readUuid(Activity activity) {
		String uuid = generateUuid();
		if (uuid == null) {
			AppLog.error("Characteristics", "Unexpected error:UUID is null.");
			// An empty string rather than null.
			this.uuid = "";
		} else {
			this.uuid = uuid;
		}
	}

	private void readNetworkOperatorName(Activity activity) {
		TelephonyManager telephonyManager = ((TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE));
		String networkOperatorName = telephonyManager.getNetworkOperatorName();

		// A null or empty operator name becomes "unknown".
		if (networkOperatorName != null && networkOperatorName.length() > 0) {
			this.networkOperatorName = networkOperatorName;
		} else {
			this.networkOperatorName = "unknown";
		}
	}

	public static String getDevice() {
		return Build.DEVICE;
	}
	
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	private String generateUuid() {
		return UuidStore.getInstance().getUuid(context).toString();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * Read fresh from the PackageManager with no flags on each call; the same holds for
	 * getVersionName.
	 */
	public int getVersionCode() {
		int versionCode;

		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}

		return versionCode;
	}
	
	public String getVersionName() {
		String versionName;
		
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionName;
	}
	
	public String getDeviceId() { 
        return this.deviceId ;
    } 

    public String getNetworkOperatorName() { 
        return this.networkOperatorName ;
    } 

    public String getApplicationId() { 
        return getPackageName() ;
    } 

    /**
     * The certificate the app is signed with, as bytes. A package with no signer, as under a host
     * that installs no APK, gives an empty array.
     */
    public byte[] getSigningKey() {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if (signatures == null || signatures.length == 0) {
            return new byte[0];
        }
        // Only the first signer is returned when the package has several.
        return signatures[0].toByteArray();
    }
}
