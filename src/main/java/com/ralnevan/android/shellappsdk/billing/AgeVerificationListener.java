/*
 * Callback for AgeVerificationDialog's outcome: the chosen limit level, or cancellation.
 */
package com.ralnevan.android.shellappsdk.billing;

public interface AgeVerificationListener {
    void onLevelSelected(UserPurchaseLimitLevel level);

    void onCancelled();
}
