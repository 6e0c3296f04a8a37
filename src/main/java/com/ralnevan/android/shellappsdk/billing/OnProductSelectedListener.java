/*
 * Receives the product a user picked in ProductChooserDialog.
 */
package com.ralnevan.android.shellappsdk.billing;

public interface OnProductSelectedListener {

	void onProductSelected(Product product);
}
