package com.ralnevan.android.shellappsdk.session;

/**
 * Told when RalnevanSession loads: onInitialize on the first load only, then onLoad.
 */
public interface LifecycleEventListener {
    void onInitialize();

    void onLoad();
}
