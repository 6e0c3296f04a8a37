/*
 * Receives how a purchase or restore flow ended, one method per outcome.
 */
package com.ralnevan.android.shellappsdk.billing;

public interface PurchaseCallback {

	void onSuccess();
	void onError(int errorCode);
	void onCancel();
	void onFinish();
	void onException(Throwable e);

}
