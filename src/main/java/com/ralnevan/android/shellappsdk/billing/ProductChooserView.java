/*
 * Builds the product chooser screen from layout, id and string resources looked up by name at
 * runtime. It shows a product list with a title, an optional purchase limit and three buttons.
 * setProducts keeps its own list and rebuilds the adapter, and taps on enabled rows go to
 * clickListener. The notes and FAQ buttons add app_id and location to URLs from the session's
 * store config, and all three buttons open pages through ShowSheetHandler on webView. Every setter
 * writes to the inflated views, so the constructor must finish before any setter is called.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.handlers.ApiCallback;
import com.ralnevan.android.shellappsdk.handlers.ShowSheetHandler;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductChooserView extends FrameLayout {

	private TextView titleView;

	/**
	 * Resource id of a format string that receives the title, resolved by name in initViews.
	 */
	private int titleStringId;

	private TextView purchaseLimitView;

	private int purchaseLimitStringId;

	private ListView productList;

	private Button notesButton;

	private Button tokushouhouButton;

	private Button faqButton;

	/**
	 * List row layout resolved in initViews; because no text view id is passed, ArrayAdapter needs
	 * the layout's root to be a TextView.
	 */
	private int itemLayoutId;

	RalnevanWebView webView;

	private JSONObject params;

	/**
	 * Products in display order. The click handler and getView both index into this list by row
	 * position, so it is only replaced as a whole in setProducts.
	 */
	List products;

	OnProductClickListener clickListener;

	/**
	 * getIdentifier returns 0 when no id resource has that name in the app package, so the layout
	 * must define each named id.
	 */
	private static int findViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id",
				context.getPackageName());
	}

	/**
	 * Builds one row's text: the amount plus unit, colored by enabled state, followed by the price
	 * in parentheses, drawn at 0.8 size in the disabled-row color.
	 */
	private static Spannable formatProduct(Product product) {
		NumberFormat format = NumberFormat.getNumberInstance();

		String amount;
		String price;
		try {
			// Example: amount "1200" and price "120" give "1,200" + unit + "(120円)" with the
			// default locale's grouping; if either one is not a whole number, both raw strings are
			// shown.
			long nAmount = Long.valueOf(product.getAmount());
			amount = format.format(nAmount);

			long nPrice = Long.valueOf(product.getPriceJpy());
			price = format.format(nPrice);
		}
		catch (NumberFormatException e) {
			// This happens when the amount and/or price is not a valid
			// numeric value.
			amount = product.getAmount();
			price = product.getPriceJpy();
		}
		SpannableStringBuilder buffer = new SpannableStringBuilder();
		buffer.append(amount + product.getUnit());
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps this span from growing over the price text appended next.
		buffer.setSpan(new ForegroundColorSpan(
				product.isDisabled() ? 0xff9a9a9a : 0xff0088df), 0,
				buffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int priceStart = buffer.length();
		buffer.append("(" + price + "円)");
		buffer.setSpan(new ForegroundColorSpan(0xff9a9a9a), priceStart,
				buffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		buffer.setSpan(new RelativeSizeSpan(0.8f), priceStart, buffer.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return buffer;
	}

	/**
	 * Called only from setProducts, after the views exist. formattedProducts is built in the same
	 * order as products, so row positions line up.
	 */
	private void refreshList() {
		List formattedProducts = new ArrayList(products.size());
		for (Object product : products) {
			formattedProducts.add(formatProduct((Product)product));
		}

		ArrayAdapter adapter = new ArrayAdapter(getContext(), itemLayoutId,
				formattedProducts) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View result = super.getView(position, convertView, parent);
				// Rows of disabled products are marked not enabled; taps on them are filtered
				// separately in the list's click listener.
				result.setEnabled(!((Product)products.get(position))
						.isDisabled());
				return result;
			}
		};
		productList.setAdapter(adapter);
	}

	/**
	 * Adds app_id, which is the game id: the client id (kept as the session's refresh token) up to
	 * the first '-' ("12345-x" gives "12345"; with no '-' the whole id is used), and location "610".
	 */
	final String buildUrl(String url) {
		RalnevanWebView webView = this.webView;
		String gameId = webView.getRalnevanSession().getRefreshToken();
		// An id starting with '-' yields an empty app_id, because split's first element is then
		// the empty string.
		String appId = gameId.split("-")[0];

		String location = "610";
		// appendQueryParameter keeps any existing query, so "notes?x=1" with id "12345-x" becomes
		// "notes?x=1&app_id=12345&location=610".
		Uri uri = Uri.parse(url);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("app_id", appId);
		builder.appendQueryParameter("location", location);

		return builder.build().toString();
	}

	private void initViews(Context context) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		int chooserViewId = resources.getIdentifier(
				"ralnevan_sas_product_chooser_view", "layout", packageName);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, then added to this FrameLayout at the end of initViews.
		View chooserView = inflater.inflate(chooserViewId, null);

		titleView = (TextView)chooserView.findViewById(findViewId(context,
				"ralnevan_sas_product_chooser_title"));
		titleStringId = resources.getIdentifier(
				"ralnevan_sas_product_chooser_title", "string", packageName);

		purchaseLimitView = (TextView)chooserView.findViewById(findViewId(
				context, "ralnevan_sas_product_chooser_purchase_limit"));
		purchaseLimitStringId = resources.getIdentifier(
				"ralnevan_sas_product_chooser_purchase_limit", "string",
				packageName);

		productList = (ListView)chooserView.findViewById(findViewId(context,
				"ralnevan_sas_product_chooser_list"));

		// Reads products and clickListener at tap time, so both can be set after construction.
		// With no listener, or on a disabled product, the tap does nothing.
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				if (clickListener != null) {
					Product product = (Product)products.get(position);
					if (!product.isDisabled()) {
						clickListener.onProductClick(product);
					}
				}
			}
		});

		notesButton = (Button)chooserView.findViewById(findViewId(context,
				"ralnevan_sas_product_chooser_button_notes"));
		notesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The store config is read on each tap, so the session's current notes URL is
				// used.
				ServerConfig serverConfig = webView.getRalnevanSession().getStore();
				String url = buildUrl(serverConfig.getNotes());
				loadPage(url);
			}
		});

		tokushouhouButton = (Button)chooserView.findViewById(findViewId(
				context, "ralnevan_sas_product_chooser_button_tokushouhou"));
		tokushouhouButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openTransactions();
			}
		});

		faqButton = (Button)chooserView.findViewById(findViewId(context,
				"ralnevan_sas_product_chooser_button_faq"));
		faqButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ServerConfig serverConfig = webView.getRalnevanSession()
						.getStore();
				String url = buildUrl(serverConfig.getFaq());
				loadPage(url);
			}
		});

		this.addView(chooserView);

		itemLayoutId = resources.getIdentifier(
				"ralnevan_sas_product_chooser_list_item", "layout", packageName);
	}

	/**
	 * Opens url in a sheet. The keys are put on the result of JsonUtils.copy(params) rather than
	 * on params, overriding any same-named keys, and the callback ignores the result. With null
	 * params the buttons do nothing.
	 */
	private void loadPage(String url) {
		if (params != null) {
			JSONObject copied = JsonUtils.copy(params);
			try {
				copied.put("url", url);
				copied.put("service", "arbitrarily");
				copied.put("display", "touch");
				copied.put("format", "html");
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}
			ShowSheetHandler handler = new ShowSheetHandler();
			handler.handle(webView, copied, new ApiCallback() {
				public void send(JSONObject result) {}
			});
		}
	}

	/**
	 * Same flow as loadPage but without a url; the sheet is chosen by the "commercial_transaction"
	 * service.
	 */
	final void openTransactions() {
		if (params != null) {
			JSONObject copied = JsonUtils.copy(params);
			try {
				copied.put("service", "commercial_transaction");
				copied.put("display", "touch");
				copied.put("format", "html");
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}
			ShowSheetHandler handler = new ShowSheetHandler();
			handler.handle(webView, copied, new ApiCallback() {
				public void send(JSONObject result) {}
			});
		}
	}

	/**
	 * Sets an {@link OnProductClickListener}.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void setOnItemClickListener(OnProductClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Sets the title of the screen.
	 * 
	 * @param title
	 *            The title
	 */
	public void setProductChooserTitle(String title) {
		// A null title becomes empty, so String.format fills the placeholder with nothing rather
		// than "null".
		if (title == null) {
			title = "";
		}

		String text = String.format(titleView.getResources().getString(
				titleStringId), title);
		titleView.setText(text);
	}

	/**
	 * Sets the list of products displayed on the screen.
	 * 
	 * @param products
	 *            List of products
	 */
	public void setProducts(List products) {
		// Copies the list so later changes by the caller cannot shift the indices that the click
		// handler and getView rely on. A null list throws NullPointerException.
		this.products = new ArrayList(products);
		refreshList();
	}

	/**
	 * Sets the purchase limit.
	 * 
	 * @param limit
	 *            Purchase limit. Null if no limit.
	 */
	public void setPurchaseLimit(String limit) {
		if (limit != null) {
			Resources resources = purchaseLimitView.getResources();

			NumberFormat format = NumberFormat.getNumberInstance();

			String displayLimit = limit;
			try {
				// Example: "50000" is shown as "50,000" with the default locale's grouping; a
				// non-numeric limit is shown as passed.
				long nLimit = Long.valueOf(limit);
				displayLimit = format.format(nLimit);
			}
			catch (NumberFormatException e) {
				// This happens when the limit is not a valid numeric value.
			}

			String text = String.format(resources
					.getString(purchaseLimitStringId), displayLimit);
			purchaseLimitView.setText(text);
		}
		else {
			// A null limit hides the box and skips the format string.
			purchaseLimitView.setVisibility(GONE);
		}
	}

	/**
	 * Constructs the product chooser view.
	 * 
	 * @param context
	 *            The current context
	 * @param webView
	 *            {@link RalnevanWebView} used by the FAQ, Notes and
	 *            Tokushouhou buttons.
	 * @param params
	 *            Parameters copied into the requests for the opened pages.
	 */
	public ProductChooserView(Context context, RalnevanWebView webView,
			JSONObject params) {
		super(context);
		this.webView = webView;
		this.params = params;
		initViews(context);
	}
}
