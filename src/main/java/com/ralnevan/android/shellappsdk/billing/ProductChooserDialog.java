package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.StyleIds;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.List;

import org.json.JSONObject;

/**
 * Full-screen dialog around a ProductChooserView that forwards product clicks to the listener
 * given to setListener.
 */
public class ProductChooserDialog extends Dialog {

	private static final String TAG = "ProductChooserDialog";

	private ProductChooserView chooserView;

	OnProductSelectedListener listener;

	/**
	 * Constructs a product chooser dialog.
	 * 
	 * @param ownerActivity
	 *            The owner activity
	 * @param webView
	 *            The currently active {@link RalnevanWebView}. This object is
	 *            needed to open the notes and FAQ pages.
	 */
	public ProductChooserDialog(Activity ownerActivity, RalnevanWebView webView,
			JSONObject params) {
		super(ownerActivity, StyleIds.RalnevanSASFullscreenDialog);
		setOwnerActivity(ownerActivity);

		initChooser(webView, params);
	}

	private void initChooser(RalnevanWebView webView, JSONObject params) {
		// If this is null, chooserView stays unset and the setters below throw
		// NullPointerException.
		Activity ownerActivity = getOwnerActivity();
		if (ownerActivity == null) {
			AppLog.error(TAG, "Failed to initialize due to an internal error.");
		}
		else {
			chooserView = new ProductChooserView(ownerActivity, webView, params);

			// Set up product click listener
			chooserView.setOnItemClickListener(new OnProductClickListener() {
				public void onProductClick(Product product) {
					// The listener is read at click time, so it may be set or replaced after
					// construction.
					if (listener != null) {
						listener.onProductSelected(product);
					}
				}
			});

			// Must come before setContentView, because requesting a window feature after content
			// is set throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(chooserView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * Sets the product selection listener.
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setListener(OnProductSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the contents of the chooser title.
	 * 
	 * @param title
	 *            The new title
	 */
	public void setChooserTitle(String title) {
		chooserView.setProductChooserTitle(title);
	}

	/**
	 * Populates the product list.
	 * 
	 * @param products
	 *            The new product list
	 */
	public void setProducts(List products) {
		chooserView.setProducts(products);
	}

	/**
	 * Sets the purchase limit.
	 * 
	 * @param limit
	 *            The new purchase limit. Null to hide the purchase limit box.
	 */
	public void setPurchaseLimit(String limit) {
		chooserView.setPurchaseLimit(limit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the dialog do not cancel it.
		setCanceledOnTouchOutside(false);
	}
}
