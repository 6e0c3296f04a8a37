/*
 * Receives taps on enabled product rows from ProductChooserView.
 */
package com.ralnevan.android.shellappsdk.billing;

public interface OnProductClickListener {

	void onProductClick(Product product);
}
