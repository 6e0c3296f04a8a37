package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * Eagerly created singleton holding fixed SDK identity strings and the User-Agent suffix rule.
 */
public final class UserAgentConfig {
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_CONFIG = "release";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH = "g47416d0";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_TYPE = "shellappsdk";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_VERSION = "1.4.0";
    private static final UserAgentConfig instance = new UserAgentConfig();

    private UserAgentConfig() {
    }

    public static UserAgentConfig getInstance() {
        return instance;
    }

    public String getBuildHash() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH;
    }

    public String getUserAgent(String base) {
        String suffix = getUserAgentSuffix();
        // The suffix is appended only when absent, so repeated calls do not stack it. "X" becomes
        // "X Ralnevan-ShellApp-SDK-Android", and a second call leaves that unchanged. base must not
        // be null.
        return !base.contains(suffix) ? base + suffix : base;
    }

    public String getUserAgentSuffix() {
        return " Ralnevan-ShellApp-SDK-Android";
    }

    public String getVersion() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_VERSION;
    }

    public String getXRequestedWithHttpClient() {
        return "AndroidHttpClient";
    }

    /**
     * Only logs a mismatch. It never throws and never alters or rejects the agent.
     */
    public void validateUserAgent(String agent) {
        if (!agent.contains(getUserAgentSuffix())) {
            AppLog.error("UserAgentConfig", "Invalid User-Agent: " + agent);
        }
    }
}
