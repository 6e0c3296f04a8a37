package com.ralnevan.android.shellappsdk.util;

import android.content.Context;

/**
 * Looks up the app's resources by name, since the SDK is compiled without the app's R class.
 */
public class ResourceUtils {

    /**
     * Returns 0 when the app package has no string with that name.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * A missing string throws Resources.NotFoundException.
     */
    public static String getString(Context context, String name) {
        return context.getString(getStringId(context, name));
    }
}
