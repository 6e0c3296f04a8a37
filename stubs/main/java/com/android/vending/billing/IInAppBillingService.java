// Stand-in for the Google Play in-app billing v3 AIDL interface
// (com.android.vending.billing.IInAppBillingService, normally generated from
// IInAppBillingService.aidl). Only the calls GoogleInAppBillingV3Controller makes are declared;
// Stub serves an in-process service only and has no remote proxy.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Returns RESPONSE_CODE 0 when in-app billing of the type is supported for the package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the product ids under "ITEM_ID_LIST". The answer holds "RESPONSE_CODE" and
     * "DETAILS_LIST", one JSON string per known product.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE" and "BUY_INTENT", a PendingIntent whose activity result
     * carries "RESPONSE_CODE", "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE".
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and, when more pages follow, "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Returns RESPONSE_CODE 0 when the owned purchase with that token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Base of a billing service living in the same process. */
    public static abstract class Stub extends android.os.Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service itself when the binder is a local IInAppBillingService, and null
         * for a null binder or any other binder.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
