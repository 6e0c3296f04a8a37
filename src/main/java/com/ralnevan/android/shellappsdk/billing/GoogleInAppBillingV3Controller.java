/*
 * Drives Google Play In-App Billing v3 through one process-wide controller. It binds an
 * IInAppBillingService and starts a purchase in GoogleInAppBillingV3Activity, then posts the
 * returned receipt to a server and consumes it; it also recovers unconsumed receipts and loads
 * product details. A sequenceInProgress flag and a currentSequence name admit one of four
 * operations at a time (product details, IAB purchase, coin purchase, get purchases), and each
 * begin call throws IabException -1011 while another is active. Callers run initialize and
 * bindBillingService first, then purchase (its result comes back through onActivityResult),
 * checkOrphanedReceipts or getSkuDetails. Binder and HTTP work runs on AsyncTasks, and purchase
 * outcomes funnel into onPurchaseFinished, which maps the code to a PurchaseListener method and
 * drops per-purchase state.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.BillingTracker;
import com.ralnevan.android.shellappsdk.util.DeviceInfo;
import com.ralnevan.android.shellappsdk.util.Result;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.ConfirmButtonsCallback;
import com.ralnevan.android.shellappsdk.widget.ConfirmCallback;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use Ralnevan SDK to enable Google In-App Billing Version 3.
 */
public class GoogleInAppBillingV3Controller {

	/**
	 * Shared by the nested classes, so all billing log lines carry one tag.
	 */
	static String logTag = "GoogleInAppBillingV3Controller";

	/** creates the instance of Ralnevan Google IAB. */
	public static GoogleInAppBillingV3Controller createInstance() {
		// Each call replaces the stored instance, so anything held by an earlier instance (its
		// service binding, its sequence flag, its listener) is no longer reachable through
		// getInstance.
		instance = new GoogleInAppBillingV3Controller();
		return instance;
	}

	/** Whether the instance of Ralnevan Google IAB has been created. */
	public static boolean hasInstance() {
		return instance != null;
	}

	/** get the instance of Ralnevan Google IAB. */
	public static GoogleInAppBillingV3Controller getInstance() {
		// Returns null instead of throwing when createInstance has not run; the
		// IllegalStateException is only handed to the log so the caller's stack appears there.
		if (instance == null) {
			AppLog
					.info(
							logTag,
							"GoogleInAppBillingV3Controller's instance is not created yet.",
							new IllegalStateException());
		}
		return instance;
	}

	private static GoogleInAppBillingV3Controller instance = null;

	/**
	 * Set by beginSequence and cleared by endSequence; together with currentSequence it lets one
	 * billing operation run at a time, and canStartPurchase refuses new work while it is set.
	 */
	private boolean sequenceInProgress = false;
	private String currentSequence = "";
	private ServiceConnection serviceConnection;
	private Context context;
	private boolean enabled = true;

	/**
	 * Package-private so the static nested ReceiptSendTask can reach them through its controller
	 * field; session is set per purchase, cleared in onPurchaseFinished, and read on the
	 * background thread by buildRequestBody and sendHttpRequest.
	 */
	RalnevanContext ralnevanContext;
	RalnevanSession session;
	DeviceInfo appInfo;
	/** Order id used as the key of billing tracking. */
	String mbgaOrderId = null;
	/**
	 * Taken from the widget manager in initialize; the resend dialog and the network retry dialog
	 * both depend on it, so initialize must precede those flows.
	 */
	ConfirmDialogController dialogHelper;

	/**
	 * Written only in onServiceConnected and false until the isBillingSupported check there
	 * returns 0.
	 */
	boolean billingSupported;
	/**
	 * Null until the service connects and again after it disconnects; every binder call
	 * dereferences it, which is why each entry point checks canStartPurchase before starting work.
	 */
	IInAppBillingService billingService;

	// NOTE: Google Play billing api version
	static final int API_VERSION = 3;
	// NOTE: item list of billing service
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	// NOTE: billing service response code
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	// NOTE: billing service extra response name
	private static final String BILLING_RESPONSE_RESULT_CODE = "RESPONSE_CODE";

	// NOTE: buy intent extra name
	private static final String BUY_INTENT = "BUY_INTENT";

	// NOTE: purchase list extra name
	private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/**
	 * Keys of the getPurchases reply: the item, data and signature lists must all be present or
	 * getPurchases fails with -1002, and the continuation token decides whether another page is
	 * fetched.
	 */
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// NOTE: item type of in-app products
	protected static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Key of the getSkuDetails reply that holds one JSON string per product.
	 */
	private static final String DETAILS_LIST = "DETAILS_LIST";

	/**
	 * Both are set by purchase and checkOrphanedReceipts and cleared by onPurchaseFinished, so
	 * getCurrentActivity returns null once a result has been delivered.
	 */
	private ActivityProvider activityProvider;
	private PurchaseListener purchaseListener;
	
	/**
	 * Guards every operation. For example, while "IAB Purchase" is active, beginCoinPurchase
	 * throws -1011 with "Cannot enter into Coin Purchase sequence.", which is why onActivityResult
	 * ends the IAB sequence before sending the receipt.
	 */
	private void beginSequence(String sequence) throws IabException {
		if (sequenceInProgress) {
			AppLog.error(logTag, "Can't start " + sequence
					+ " sequence because " + currentSequence
					+ " is in progress.");
			throw new IabException(this,
					-1011,
					"Cannot enter into " + sequence + " sequence.");
		}
		currentSequence = sequence;
		sequenceInProgress = true;
		AppLog.debug(logTag, "Starting " + sequence + " sequence.");
	}

	/**
	 * Evaluates all three conditions before returning so each failing reason gets its own log
	 * line; an unbound service with a sequence still active logs two warnings and returns false.
	 */
	private boolean canStartPurchase() {
		if (billingService == null) {
			AppLog.warn(logTag, "not binded to billing service.");
		}
		if (!billingSupported) {
			AppLog.warn(logTag, "cannot purchase in the device.");
		}
		if (sequenceInProgress) {
			AppLog.warn(logTag,
					"Can't start purchase sequence because " + currentSequence
							+ " is in progress.");
		}
		return billingService != null && billingSupported
				&& !sequenceInProgress;
	}

	/**
	 * These wrappers pass fixed names so endSequence can compare the name it is given with the one
	 * beginSequence stored; a mismatch only logs a warning and the flag is still cleared.
	 */
	private void beginProductDetails() throws IabException {
		beginSequence("Get Product Details");
	}

	void endProductDetails() {
		endSequence("Get Product Details");
	}

	private void beginIabPurchase() throws IabException {
		beginSequence("IAB Purchase");
	}

	private void endIabPurchase() {
		endSequence("IAB Purchase");
	}

	private void beginCoinPurchase() throws IabException {
		beginSequence("Coin Purchase");
	}

	void endCoinPurchase() {
		endSequence("Coin Purchase");
	}

	private void beginPurchases() throws IabException {
		beginSequence("Get Purchases");
	}

	void endPurchases() {
		endSequence("Get Purchases");
	}

	/**
	 * Clears whatever sequence is active without the name check; onPurchaseFinished uses it so the
	 * controller can accept the next operation after a result is delivered.
	 */
	private void forceExitSequence() {
		if (sequenceInProgress) {
			AppLog.warn(logTag, "Force exit from " + currentSequence
					+ " sequence.");
		}
		endSequence(null);
	}

	/**
	 * A null name skips the comparison; in every case the flag is cleared, so calling this with no
	 * active sequence has no further effect.
	 */
	private void endSequence(String sequence) {
		if (sequence == null) {
			AppLog.debug(logTag, "Exit from any sequence.");
		} else {
			AppLog.debug(logTag, "Exit from " + sequence + ".");
			if (!sequence.equals(currentSequence)) {
				AppLog.warn(logTag, "In unexpected operation.  Expected:"
						+ sequence + ", Now:" + currentSequence);
			}
		}
		currentSequence = "null";
		sequenceInProgress = false;
	}

	/**
	 * Returns null before the first purchase and after onPurchaseFinished clears the provider;
	 * callers treat null or a finishing activity as "no UI available" and take a non-dialog path.
	 */
	Activity getCurrentActivity() {
		if (activityProvider != null) {
			return activityProvider.getActivity();
		} else {
			return null;
		}
	}

	/**
	 * Instances come only from createInstance.
	 */
	private GoogleInAppBillingV3Controller() {
		// hide
	}

	/**
	 * The captured context supplies the package name for the support check. On connect the binder
	 * is wrapped and asked whether "inapp" items are supported at API_VERSION 3; only a reply of 0
	 * sets billingSupported, and a RemoteException leaves the flag at its previous value.
	 */
	private ServiceConnection createServiceConnection(
			final Context context) {
		return new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				AppLog.debug(logTag, "Billing service connected.");
				billingService = IInAppBillingService.Stub.asInterface(service);
				String packageName = context.getPackageName();
				try {
					int response = billingService.isBillingSupported(API_VERSION,
							packageName, ITEM_TYPE_INAPP);
					boolean supported = (response == BILLING_RESPONSE_RESULT_OK);
					if (supported) {
						billingSupported = true;
						AppLog
								.info(
										logTag,
										"Google in-app billing(v3) is supported.");
					} else {
						billingSupported = false;
						AppLog
								.warn(logTag,
										"Google in-app billing(v3) is not supported in this terminal.");
					}
				} catch (RemoteException e) {
					AppLog.error(logTag, "Cannot start checkBillingSupported.");
				}
			}

			// Clearing the service makes canStartPurchase refuse new work; billingSupported keeps
			// its last value.
			public void onServiceDisconnected(ComponentName name) {
				AppLog.debug(logTag, "Billing service disconnected.");
				billingService = null;
			}
		};
	}

	/**
	 * Empty hook; ReceiptSendTask calls it after the server answers status 0 and before the
	 * receipt is consumed.
	 */
	void onReceiptSent() {
		// NOTE: hook called after the server accepted the receipt.
	}

	/**
	 * Reads the RESPONSE_CODE extra of the purchase result: an absent value counts as 0 (OK), an
	 * Integer is returned as is, a Long is narrowed with an int cast, and any other type throws a
	 * RuntimeException that onActivityResult does not catch.
	 */
	private int getResponseCode(Intent purchaseIntent) {
		Bundle bundle = purchaseIntent.getExtras();
		Object responseCode = bundle.get(BILLING_RESPONSE_RESULT_CODE);
		if (responseCode == null) {
			AppLog.error(logTag,
					"Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int) (((Long) responseCode).longValue());
		} else {
			AppLog.error(logTag, "Unexpected type for intent response code.");
			AppLog.error(logTag, responseCode.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for intent response code: "
							+ responseCode.getClass().getName());
		}
	}

	/**
	 * Same rules as the Intent variant, applied to the bundles returned by getPurchases,
	 * getSkuDetails and getBuyIntent.
	 */
	private int getResponseCode(Bundle bundle) {
		Object responseCode = bundle.get(BILLING_RESPONSE_RESULT_CODE);
		if (responseCode == null) {
			AppLog.debug(logTag,
					"Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode);
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			AppLog.error(logTag, "Unexpected type for bundle response code.");
			AppLog.error(logTag, responseCode.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for bundle response code: "
							+ responseCode.getClass().getName());
		}
	}

	/**
	 * Returns its input unchanged; every user-visible string passes through it, so it is the one
	 * place where displayed text can be replaced.
	 */
	String localize(String rawString) {
		return rawString;
	}
	
	/**
	 * Maps the code to a listener method. For example, -1 and 0 reach onPurchaseSuccess, -4 to -2
	 * reach onPurchaseFailure, 1 reaches onPurchaseCancelled, and anything else, such as -1012 or
	 * -1008, reaches onPurchaseError. The listener is read into a local first because the fields
	 * are cleared after the callback.
	 */
	public void onPurchaseFinished(int responseCode, String message,
			Purchase purchaseData) {
		final PurchaseListener listener = this.purchaseListener;
		AppLog.debug(logTag, "onPurchaseFinished: " + responseCode + ", "
				+ message + ", " + purchaseData);
		BillingTracker.track(mbgaOrderId, "09:IABFinished", responseCode+", "+message+", "+purchaseData);
		if (listener == null) {
			AppLog.warn(logTag, "onPurchaseFinished callback listener is null.");
		} else {
			// True whenever a Purchase object accompanies the result, as with results from
			// ReceiptSendTask or a cancelled resend; it is passed to the listener as
			// canReceiptBeConsumed.
			boolean isConsumable = (purchaseData != null);
			switch (responseCode) {
			case -1:
			case BILLING_RESPONSE_RESULT_OK:
				listener.onPurchaseSuccess(responseCode, message);
				break;
			case -4:
			case -3:
			case -2:
				listener.onPurchaseFailure( responseCode, message);
				break;
			case 1:
				listener.onPurchaseCancelled(responseCode, message,
						isConsumable);
				break;
			default:
				listener.onPurchaseError(responseCode, message,
						isConsumable);
			}

			// Runs after the listener call and drops the caller's activity provider, session and
			// listener, then frees the sequence, so the next purchase or check starts with no
			// leftover state.
			activityProvider = null;
			session = null;
			purchaseListener = null;
			forceExitSequence();
		}
	}

	/**
	 * With no usable activity the receipt is resent without asking. Accepting resends it through
	 * launchCoinPurchase; cancelling reports code 1, which reaches onPurchaseCancelled with
	 * canReceiptBeConsumed true because purchaseData is not null.
	 */
	private void showResendDialog(final Purchase purchaseData) {
		final String title = localize("注文データ再送");
		final String message = localize("購入処理が完了していない注文データがあるため、注文データを再送します。");
		final String positive = localize("送信");
		final Activity currentActivity = getCurrentActivity();
		if (currentActivity == null || currentActivity.isFinishing()) {
			AppLog.error(logTag, "show resending dialog failed.");
			// dialogを出さずに再送を行う。
			launchCoinPurchase(purchaseData);
		} else {
			dialogHelper.showConfirmWithListener(currentActivity, title, message, positive,
					new ConfirmCallback() {
						public void onAccept() {
							AppLog.info(logTag, "Resend orphaned receipt.");
							launchCoinPurchase(purchaseData);
						}
					}, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AppLog.info(logTag,
									"Cancel resend orphaned receipt.");
							onPurchaseFinished(
									1,
									"No unconsumed item found.", purchaseData);
						}
					});
		}
	}

	/**
	 * getPurchases makes binder calls, so it runs in doInBackground. The result is handled in
	 * onPostExecute on the main thread.
	 */
	private class UnconsumedItemFetchTask extends
			AsyncTask<Void, Void, Result> {

		/**
		 * Wraps the purchase list or the IabException in a Result so the outcome crosses from the
		 * worker thread to onPostExecute as a value, not as a thrown exception.
		 */
		protected Result loadUnconsumed(Void... params) {
			try {
				return Result.success(getPurchases());
			} catch (IabException e) {
				return Result.failure(e);
			}
		}

		/**
		 * Runs on the main thread with the Result from loadUnconsumed; the success value is the
		 * List<Purchase> built by getPurchases.
		 */
		protected void handleUnconsumed(Result unconsumedItems) {
			if (unconsumedItems.isSuccess()) {
				final List<Purchase> unconsumedItemsValue = (List<Purchase>) unconsumedItems
						.getSuccessValue();
				// The "Get Purchases" sequence must end before showResendDialog, because
				// launchCoinPurchase begins "Coin Purchase" and would otherwise fail with -1011.
				endPurchases();
				// Nothing owned and unconsumed: code -4 reaches onPurchaseFailure with no receipt
				// attached.
				if (unconsumedItemsValue == null || unconsumedItemsValue.isEmpty()) {
					onPurchaseFinished(
							-4,
							"No unconsumed item found.", null);
				} else {
					// Only the first receipt is resent here; the others stay unconsumed and are
					// found again by a later check.
					if (unconsumedItemsValue.size() > 1) {
						AppLog
								.warn(logTag,
										"There are more than 1 unconsumed items...Processing the first one.");
					}
					Purchase unconsumed = unconsumedItemsValue
							.get(0);
					showResendDialog(unconsumed);
				}
			} else {
				// The failure value is the IabException thrown by getPurchases, for example -1001
				// on a remote error or Play's own non-OK code.
				IabException e = (IabException) (unconsumedItems
						.getFailureValue());
				AppLog.warn(logTag, e.message + "\nDesc: "
						+ BillingResponseCodes.describe(e.response), e);
				onPurchaseFinished(e.response, e.message, null);
				endPurchases();
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			return loadUnconsumed(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleUnconsumed(result);
		}

	}
	
	/**
	 * If beginPurchases throws -1011 the task is never started and the exception is reported
	 * through onPurchaseFinished instead.
	 */
	private void consumeUnconsumedItems() {
		AppLog.debug(logTag, "launching Consume unconsumed item flow");
		try {
			beginPurchases();
			new UnconsumedItemFetchTask().execute();
		} catch (IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
		}
	}

	/**
	 * Collects owned in-app purchases page by page; it is called from
	 * UnconsumedItemFetchTask.doInBackground because each page is a binder call. For example, a
	 * first reply with two items and token "t" leads to a second call with "t"; if that reply
	 * holds one item and no token, the loop ends with three purchases.
	 */
	final List<Purchase> getPurchases() throws IabException {
		List<Purchase> ownedItems = new ArrayList<Purchase>();

		// Get the list of purchased items they own.
		String continueToken = null;

		// A null token on the first pass asks for the first page.
		do {
			AppLog.debug(logTag, "Calling getPurchases with continuation token: " + continueToken);
			Bundle ownedItemsBundle;
			try {
				ownedItemsBundle = billingService.getPurchases(API_VERSION, appInfo
						.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			} catch (RemoteException e) {
				AppLog.warn(logTag, "Remote error on getPurchases().", e);
				throw new IabException(this, -1001,
						"Remote exception while consuming.");
			}
			// A non-OK code on any page throws and discards items collected from earlier pages.
			int responseResultCode = getResponseCode(ownedItemsBundle);
			AppLog.debug(logTag, "Owned items response: "
					+ String.valueOf(responseResultCode));
			if (responseResultCode != BILLING_RESPONSE_RESULT_OK) {
				AppLog.warn(logTag, "getPurchases() failed: "
						+ BillingResponseCodes.describe(responseResultCode));
				throw new IabException(this, responseResultCode,
						"getPurchases() failed.");
			}
			// All three lists are required even though only the data and signature lists are read
			// below.
			if (!(ownedItemsBundle.containsKey(INAPP_PURCHASE_ITEM_LIST)
					&& ownedItemsBundle.containsKey(INAPP_PURCHASE_DATA_LIST) && ownedItemsBundle
					.containsKey(INAPP_DATA_SIGNATURE_LIST))) {
				AppLog
						.error(logTag,
								"Bundle returned from getPurchases() doesn't contain required fields.");
				throw new IabException(this,
						-1002,
						"Corrupted response received on getPurchases().");
			}

			ArrayList<String> purchaseDataList = ownedItemsBundle
					.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItemsBundle
					.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);

			// Pairs each purchase data string with the signature at the same index, so the
			// signature list must be at least as long as the data list.
			for (int j = 0; j < purchaseDataList.size(); ++j) {
				String purchaseData = purchaseDataList.get(j);
				ownedItems.add(Purchase.parse(purchaseData, signatureList
						.get(j)));
				AppLog.debug(logTag, "Added unconsumed receipt: "
						+ purchaseData);
			}

			// TextUtils.isEmpty treats both null and "" as the last page.
			continueToken = ownedItemsBundle.getString(INAPP_CONTINUATION_TOKEN);
			AppLog.debug(logTag, "Continuation token: " + continueToken);

			// Check if returned continuation token is empty or not
		} while (!TextUtils.isEmpty(continueToken));

		return ownedItems;
	}

	/**
	 * Does nothing when not bound; clearing the field lets a later bindBillingService start from
	 * scratch.
	 */
	public void unbindBillingService(final Context context) {
		if (serviceConnection != null) {
			AppLog.info(logTag, "Unregistering Google IAB services.");
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * A connection still held when this is called is only logged before a new one replaces it.
	 */
	public void bindBillingService(final Context context) {
		AppLog.info(logTag, "Registering Google IAB services.");
		AppLog.debug(logTag,
				"GoogleInAppBillingV3Controller.bindBillingService()");
		if (serviceConnection != null) {
			AppLog.error(logTag, "Billing serviceConnection instance is still alive!");
		}
		serviceConnection = createServiceConnection(context);
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the service intent explicit, which newer Android releases
		// require for bindService.
		serviceIntent.setPackage("com.android.vending");
		// Binding completes asynchronously in onServiceConnected, so canStartPurchase can still
		// return false right after this call.
		context.bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Must run before any billing flow: purchase reads appInfo, createBuyIntent uses context, and
	 * the dialogs use dialogHelper.
	 */
	public void initialize(RalnevanContext ralnevanContext) {
		AppLog.debug(logTag,
				"GoogleInAppBillingV3Controller.initialize()");
		this.ralnevanContext = ralnevanContext;
		this.context = ralnevanContext.getContext();

		this.appInfo = ralnevanContext.getApplicationInfo();
		this.dialogHelper = ralnevanContext.getWidgetManager();
	}
	
	/**
	 * Takes the same caller objects as purchase but resends an unconsumed receipt instead of
	 * buying; if billing is unavailable it reports -1012, which reaches onPurchaseError with
	 * canReceiptBeConsumed false.
	 */
	public void checkOrphanedReceipts(final ActivityProvider activityProvider,
			final RalnevanSession session, final PurchaseListener purchaseListener) {
		this.activityProvider = activityProvider;
		this.session = session;
		this.purchaseListener = purchaseListener;
		this.mbgaOrderId = ""; //Dummy...
		BillingTracker.track(mbgaOrderId, "08:checkIABOrphanedReceipt");

		if (!canStartPurchase()) {
			onPurchaseFinished(
					-1012,
					"BillingService is not supported in this console.", null);
		} else {
			consumeUnconsumedItems();
		}
	}

	/**
	 * Starts a purchase; the outcome reaches purchaseListener later through onActivityResult and
	 * ReceiptSendTask, or immediately with -1012 when canStartPurchase refuses.
	 */
	public void purchase(final ActivityProvider activityProvider,
			final RalnevanSession session, String mbgaOrderId, String productId,
			String productType, String price,
			final PurchaseListener purchaseListener) {
		this.activityProvider = activityProvider;
		this.session = session;
		this.purchaseListener = purchaseListener;

		//For billing tracking
		String buildConsole = DeviceInfo.getDevice();
		// Device, carrier, CPU ABI, OS version, app version code and SDK version are joined with
		// ":" and URL-encoded as the detail of the first tracking event.
		String carrier = appInfo.getNetworkOperatorName();
		String cpu = DeviceInfo.getCpuAbi();
		String osver = DeviceInfo.getOsVersion();
		String appver = String.valueOf(appInfo.getVersionCode());
		String sdkver = UserAgentConfig.getInstance().getVersion();
		String aidsVal = buildConsole+":"+carrier+":"+cpu+":"+osver+":"+appver+":"+sdkver;
		String aidsValEnc = "";
		try {
			// UTF-8 is a charset every Java platform supports, so the catch below is not expected
			// to run.
			aidsValEnc = URLEncoder.encode(aidsVal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Ignored
		}

		// Stored before the first tracking call so events 01 to 09 of this flow share the same
		// key.
		this.mbgaOrderId = mbgaOrderId;
		BillingTracker.track(mbgaOrderId, "01:ngCommandReceived", aidsValEnc);

		if (!canStartPurchase()) {
			onPurchaseFinished(
					-1012,
					"BillingService is not supported in this console.", null);
		} else {
			// The JSON from toProductJson is passed to getBuyIntent as its last argument, which
			// Play returns in the purchase's developerPayload field.
			launchPurchaseFlow(productId, toProductJson(mbgaOrderId,
					productType, price));
			// NOTE: onActivityResult is expected to be called
		}
	}

	/**
	 * Each path ends in one listener call: onError for -1012 when billing is unavailable, onError
	 * when a sequence blocks beginProductDetails, or one of the two calls made from the task.
	 */
	public void getSkuDetails(final List<String> productIds, final
			SkuDetailsListener listener) {
		if (!canStartPurchase()) {
			listener
					.onError(
							-1012,
							"BillingService is not supported in this console.");
			return;
		}
		try {
			beginProductDetails();
			// The raw List array passed to execute carries one element, which loadDetails reads as
			// params[0].
			new AsyncTask<List<String>, Void, Result>(){
				protected Result loadDetails(
						List<String>... params){
					try{
						return Result.success(fetchSkuDetails(params[0]));
					}catch(IabException e){
						return Result.failure(e);
					}
				}
				
				protected void handleResult(Result result){
					// The product-details sequence ends only after the listener returns, on both
					// branches.
					if(result.isSuccess()){
						List details = (List) result
								.getSuccessValue();
						listener.onSkuDetailsLoaded(details);
						endProductDetails();
					}else{
						IabException e = (IabException) result.getFailureValue();
						AppLog.warn(logTag, e.message + "\nDesc: "
								+ BillingResponseCodes.describe(e.response), e);
						listener.onError(e.response, e.message);
						endProductDetails();
					}
				}
				
				protected Result doInBackground(
					List<String>... params){
					return loadDetails(params);		
				}
				
				protected void onPostExecute(Result result){
					handleResult(result);
				}
			}.execute(new List[] { productIds });
		} catch (IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			listener.onError(e.response, e.message);
		}
	}
	
	/**
	 * Runs on the task's worker thread. One entry that is not valid JSON fails the whole call with
	 * -1002; missing fields inside a valid entry do not.
	 */
	private List<SkuDetails> fetchSkuDetails(List<String> productIds) throws IabException {
		Bundle itemIds = new Bundle();
		// Copied because Bundle.putStringArrayList takes an ArrayList.
		itemIds.putStringArrayList(ITEM_ID_LIST,
				new ArrayList<String>(productIds));

		Bundle productDetailsBundle;
		try {
			productDetailsBundle = billingService
					.getSkuDetails(API_VERSION,
							appInfo.getPackageName(),
							ITEM_TYPE_INAPP,
							itemIds);
		} catch (RemoteException e) {
			AppLog.warn(logTag, "Remote error on getPurchases().", e);
			throw new IabException(this, -1001,
					"Remote exception while consuming.");
		}
		int responseResultCode = getResponseCode(productDetailsBundle);
		AppLog.debug(logTag, "sku details response: " + String.valueOf(responseResultCode));
		
		if (responseResultCode != BILLING_RESPONSE_RESULT_OK) {
			AppLog.warn(logTag, "getSkuDetails() failed: "
					+ BillingResponseCodes.describe(responseResultCode));
			throw new IabException(this, responseResultCode,
					"getSkuDetails() failed.");
		}
		if (!(productDetailsBundle.containsKey(DETAILS_LIST))) {
			AppLog
					.error(logTag,
							"Bundle returned from getSkuDetails() doesn't contain required fields.");
			throw new IabException(this,
					-1002,
					"Corrupted response received on getSkuDetails().");
		}

		List<SkuDetails> items = new ArrayList<SkuDetails>();
		Iterator<String> productDetailsItr = productDetailsBundle
				.getStringArrayList(DETAILS_LIST).iterator();
		while (productDetailsItr.hasNext()) {
			String detailJson = productDetailsItr.next();
			try {
				items.add(new SkuDetails(this, detailJson));
			} catch (JSONException e) {
				AppLog.error(logTag, "Sku details is not right json:"
						+ detailJson);
				throw new IabException(this,
						-1002,
						"Corrupted response received on getSkuDetails().");
			}
		}
		return items;
	}
	
	/**
	 * The IAB Purchase sequence begins before the buy intent is built; any IabException from
	 * createBuyIntent, or a missing activity (-1014), is reported through onPurchaseFinished.
	 * Otherwise the sequence stays active until onActivityResult ends it.
	 */
	private void launchPurchaseFlow(String productId, String obfuscatedData) {
		AppLog.debug(logTag, "launching IAB purchase flow: " + productId
				+ " : " + obfuscatedData);

		try {
			beginIabPurchase();
			Intent purchaseActIntent = createBuyIntent(productId,
					obfuscatedData);
			BillingTracker.track(mbgaOrderId, "02:launchingIABActivity");
			Activity currentActivity = getCurrentActivity();
			if (currentActivity == null || currentActivity.isFinishing()) {
				IabException e = new IabException(this,
					-1014,
					"Failed to get current Activity");
				AppLog.warn(logTag, e.message + "\nDesc: "
						+ BillingResponseCodes.describe(e.response), e);
				onPurchaseFinished(e.response, e.message, null);
				return;
			}
			currentActivity.startActivity(purchaseActIntent);
		} catch (IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
		}
	}

	/**
	 * Asks Play for a buy intent and wraps its BUY_INTENT parcelable, together with mbgaOrderId,
	 * in an intent for GoogleInAppBillingV3Activity; a RemoteException becomes -1001 and a non-OK
	 * reply throws with Play's own code.
	 */
	private Intent createBuyIntent(String productId, String stringData)
			throws IabException {
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = billingService
					.getBuyIntent(API_VERSION,
							appInfo.getPackageName(),
							productId,
							ITEM_TYPE_INAPP, stringData);
		} catch (RemoteException e) {
			AppLog.warn(logTag, "RemoteException while launching purchase flow", e);
			throw new IabException(this, -1001,
					"Remote exception while starting purchase flow");
		}

		int response = getResponseCode(buyIntentBundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			AppLog.error(logTag, "Unable to buy item, Error response: "
					+ BillingResponseCodes.describe(response));
			throw new IabException(this, response, "Unable to buy item");
		}

		Intent buyActIntent = new Intent(context,
				GoogleInAppBillingV3Activity.class);
		buyActIntent.putExtra(BUY_INTENT, (Parcelable) buyIntentBundle
				.getParcelable(BUY_INTENT));
		buyActIntent.putExtra("mbgaOrderId", mbgaOrderId);
		AppLog.debug(logTag, "Launching buy activity for " + productId + ".");
		return buyActIntent;
	}
	
	/**
	 * Ends the IAB Purchase sequence first so launchCoinPurchase can begin Coin Purchase. For
	 * example, RESULT_OK with response 0 parses and sends the receipt; RESULT_OK with response 7
	 * reaches onPurchaseError; RESULT_CANCELED with response 1 reaches onPurchaseCancelled; any
	 * other resultCode reports -1006. It returns true for every requestCode.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		BillingTracker.track(mbgaOrderId, "04:invokeIABGotReceipt");
		endIabPurchase();
		if (data == null) {
			AppLog.error(logTag, "Null data in IAB activity result.");
			String errorString = "Null data in IAB result";
			BillingTracker.track(mbgaOrderId, "04-1:invokeIABGotReceiptFailed", errorString);
			onPurchaseFinished( -1002, errorString, null);
		} else { 
			int responseCode = getResponseCode(data);
			if (resultCode == Activity.RESULT_OK
					&& responseCode == BILLING_RESPONSE_RESULT_OK) {
				// Purchase.parse returns null when either extra is missing or the data is not the
				// expected JSON, which takes the -1014 branch below.
				Purchase purchaseData = Purchase.parse(
						data.getStringExtra("INAPP_PURCHASE_DATA"), data
								.getStringExtra("INAPP_DATA_SIGNATURE"));
				if (purchaseData == null) {
					AppLog.error(logTag, "BUG: either signedData or signature is null.");
					AppLog.debug(logTag, "Extras: " + data.getExtras().toString());
					String errorString = "IAB returned null purchaseData or dataSignature";
					BillingTracker.track(mbgaOrderId, "04-2:invokeIABGotReceiptFailed", errorString);
					onPurchaseFinished(-1014,
							errorString, null);
				} else {
					AppLog.debug(logTag,
						"Successful receiving resultCode from purchase activity.");
				    AppLog.debug(logTag, "Signed data: " + purchaseData.signedData);
					AppLog.debug(logTag, "Signature: " + purchaseData.signature);
					AppLog.debug(logTag, "Extras: " + data.getExtras());
					BillingTracker.track(mbgaOrderId, "04-3:invokeIABGotReceiptSuccess");
					// Tracking event 04-3 is recorded before the send so the order's trail shows
					// the receipt arrived even if sending fails.
					launchCoinPurchase(purchaseData);
				}
			} else if (resultCode == Activity.RESULT_OK) {
				// result code was OK, but in-app billing response was not OK.
				String errorString = "Result code was OK but in-app billing response was not OK: "
						+ BillingResponseCodes.describe(responseCode);
				AppLog.warn(logTag, errorString);
				BillingTracker.track(mbgaOrderId, "04-4:invokeIABFailed", errorString);
				onPurchaseFinished(responseCode,
						"Problem purchashing item.", null);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				String errorString = "Purchase canceled - Response: "
						+ BillingResponseCodes.describe(responseCode);
				AppLog.debug(logTag, errorString);
				BillingTracker.track(mbgaOrderId, "04-5:invokeIABCanceled", errorString);
				onPurchaseFinished(responseCode,
						"Purchase canceled.", null);
			} else {
				String errorString = "Purchase failed. Result code: "
						+ Integer.toString(resultCode) + ". Response: "
						+ BillingResponseCodes.describe(responseCode);
				AppLog.error(logTag, errorString);
				BillingTracker.track(mbgaOrderId, "04-6:invokeIABFailed", errorString);
				onPurchaseFinished(-1006,
						"Unknown purchase response.", null);
			}
		}
		return true;
	}

	/**
	 * Builds a JSON object with "key" taken from the first argument, which purchase fills with the
	 * order id, and "unitPrice" from price.
	 */
	private String toProductJson(String productId, String productType,
			String price) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", productId);
			json.put("unitPrice", price);
		} catch (JSONException e) {
			AppLog.warn(logTag, "json serialize error:", e);

		}
		return json.toString();
	}

	/**
	 * Shared entry for sending a receipt: onActivityResult, showResendDialog and the retry dialog
	 * all call it. The Coin Purchase sequence it begins is ended in ReceiptSendTask.onPostExecute.
	 */
	void launchCoinPurchase(Purchase purchaseData) {
		AppLog.debug(logTag, "launching Virtual currency purchase flow: "
				+ purchaseData.signedData + " : " + purchaseData.signature);
		BillingTracker.track(mbgaOrderId, "05:invokeIABSendReceipt");
		try {
			beginCoinPurchase();
			new ReceiptSendTask(this).execute(purchaseData);
			// NOTE: this is asynchronously process.
		} catch (IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, purchaseData);
		}
	}

	/**
	 * The provider is asked each time a dialog or activity needs a host, so it can return
	 * whichever activity is in front at that moment.
	 */
	public interface ActivityProvider {
		/**
		 * Gets the current valid activity.
		 * 
		 * @return Currently available activity. If no available, return null.
		 */
		public Activity getActivity();
	}

	/** Purchase event listener of Ralnevan IAB. */
	public interface PurchaseListener {

		/**
		 * Called when the purchase finished successfully.
		 * 
		 * @param responseCode
		 *            Code of the result.
		 * @param message
		 *            Description of the result.
		 */
		public void onPurchaseSuccess(int responseCode, String message);

		/**
		 * Called when there was an error and the purchase could not be processed.
		 * 
		 * @param responseCode
		 *            Code of the result.
		 * @param message
		 *            Description of the result.
		 * @param canReceiptBeConsumed
		 *            Whether the receipt (unconsumed purchase) data is available.
		 */
		public void onPurchaseError(int responseCode, String message,
				boolean canReceiptBeConsumed);

		/**
		 * Called when the receipt had already been processed or no unconsumed
		 * item was found.
		 * 
		 * @param responseCode
		 *            Code of the result.
		 * @param message
		 *            Description of the result.
		 */
		public void onPurchaseFailure(int responseCode, String message);

		/**
		 * Called when the purchase was canceled.
		 * 
		 * @param responseCode
		 *            Code of the result.
		 * @param message
		 *            Description of the result.
		 * @param canReceiptBeConsumed
		 *            Whether the receipt (unconsumed purchase) data is available.
		 */
		public void onPurchaseCancelled(int responseCode, String message,
				boolean canReceiptBeConsumed);
	}

	/** callback interface for sku detail fetching. */
	public interface SkuDetailsListener {

		public void onError(int responseCode, String message);

		/**
		 * Called on the main thread. details holds SkuDetails objects.
		 */
		public void onSkuDetailsLoaded(List<SkuDetails> details);
	}

	/** Exception thrown by Ralnevan side of in-app billing service. */
	public static class IabException extends Exception {
		/**
		 * The superclass gets no message, so getMessage() returns null; callers read the public
		 * response and message fields instead.
		 */
		private static final long serialVersionUID = 5124269356870952682L;
		public int response;
		public String message;

		final GoogleInAppBillingV3Controller controller;
		
		public IabException(GoogleInAppBillingV3Controller controller, int response, String message) {
			this.controller = controller;
			this.response = response;
			this.message = message;
		}
	}

	/** Item object. */
	public static class Purchase {	
		/**
		 * Filled by parse from the signed JSON; signedData and signature stay as received because
		 * the server request sends them unchanged.
		 */
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;

		public String signedData = null;
		public String signature = null;

		/** create the purchased item information from json data. */
		public static Purchase parse(String signedData, String signature) {
			// A missing string or signature returns null, and the callers take their error
			// branches on that null.
			if (signedData == null || signature == null) {
				AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Invalid receipt data found.");
				return null;
			}

			Purchase purchase = new Purchase();

			purchase.signedData = signedData;
			purchase.signature = signature;

			try {
				// Every field uses a get method, so one missing key (for example no purchaseToken)
				// throws JSONException and parse returns null; any other Throwable is only logged
				// and the partly filled object is returned.
				JSONObject o = new JSONObject(purchase.signedData);
				purchase.orderId = o.getString("orderId");
				purchase.packageName = o.getString("packageName");
				purchase.productId = o.getString("productId");
				purchase.purchaseTime = o.getLong("purchaseTime");
				purchase.purchaseState = o.getInt("purchaseState");
				purchase.developerPayload = o.getString("developerPayload");
				purchase.purchaseToken = o.getString("purchaseToken");

			} catch (JSONException e) {
				AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Invalid receipt data found.", e);
				AppLog.error(GoogleInAppBillingV3Controller.logTag, "SignedData :" + (signedData == null ? "null":signedData));
				AppLog.error(GoogleInAppBillingV3Controller.logTag, "Signature  :" + (signature == null ? "null":signature));
				return null;
			} catch (Throwable t) {
				AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Unknown error.", t);
			}
			return purchase;
		}

	}

	/** Sku detailed description. */
	public static class SkuDetails {

		private String productId;
		private String price;
		private String title;
		private String description;
		private String priceAmountMicros;
		private String priceCurrencyCode;

		final GoogleInAppBillingV3Controller controller;
		
		/**
		 * Only malformed JSON throws; absent fields become "" through optString.
		 */
		public SkuDetails(GoogleInAppBillingV3Controller controller, String jsonData) throws JSONException {
			this.controller = controller;
			JSONObject json = new JSONObject(jsonData);
			this.productId = json.optString("productId", "");
			this.price = json.optString("price", "");
			this.priceAmountMicros = json.optString("price_amount_micros", "");
			this.priceCurrencyCode = json.optString("price_currency_code", "");
			this.title = json.optString("title", "");
			this.description = json.optString("description", "");
		}

		public String getProductId() {
			return productId;
		}
	}

	/** The result of Ralnevan's receipt verification logic. */
	public static class SendResult {

		public int responseCode;
		public String message;

		/**
		 * Carries the code that onPostExecute either hands to onPurchaseFinished or, for -1008, to
		 * the retry dialog.
		 */
		public static SendResult create(int responseCode, String message) {
			SendResult res = new SendResult();
			res.responseCode = responseCode;
			res.message = message;
			return res;
		}
	}

	/** Define task for sending a receipt to a server-side. */
	public static class ReceiptSendTask extends AsyncTask<Purchase, Integer, SendResult> {

		/**
		 * The dialog and the activity it was shown on; onProgressUpdate compares that activity
		 * with the current one.
		 */
		private ProgressDialog progressDialog;
		private Activity activity;
		/**
		 * Set in doInBackground and read later on the main thread by onPostExecute and
		 * showRetryDialog.
		 */
		Purchase receipt;

		final GoogleInAppBillingV3Controller controller;
		
		public ReceiptSendTask(GoogleInAppBillingV3Controller controller) {
			this.controller = controller;
		}
		
		/**
		 * Runs on the main thread before the send, so the spinner is up before any network work
		 * starts.
		 */
		@Override
		protected void onPreExecute() {
			AppLog.debug(logTag, "sending purchase data...");
			BillingTracker.track(controller.mbgaOrderId, "06:sendIABReceipt");
			showProgressDialog();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress is published at 0, 10, 50, 60, 70 and 90; at each step, if the provider now
			// returns a different activity, showProgressDialog moves the spinner onto it.
			AppLog.verbose(logTag, "PurchaseTask progress:" + progress[0]);
			if (controller.getCurrentActivity() != activity) {
				showProgressDialog();
			}
		}

		@Override
		protected SendResult doInBackground(Purchase... receipts) {
			receipt = receipts[0];
			publishProgress(0);
			// Reads the session through the controller, so the session must not be cleared while
			// this task runs.
			String postBody = buildRequestBody(receipt);
			AppLog.debug(logTag, "Http request body is " + postBody);
			publishProgress(10);

			// Post to the server and handle the result.
			try {
				HttpResponse httpResponse = null;
				if (false) {
					throw new java.io.IOException();
				}
				BillingTracker.track(controller.mbgaOrderId, "06-1:sendIABReceipt", receipt.signedData);
				// Returns null when the store has no endpoint, which leads to the -1008 result in
				// the else branch.
				httpResponse = sendHttpRequest(postBody);
				BillingTracker.track(controller.mbgaOrderId, "06-2:sendIABReceiptDone");
				publishProgress(50);
				// Anything but a 200 status, or no response at all, is treated as a network
				// failure and yields -1008, which later offers a retry.
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == 200) {
					AppLog.debug(logTag,
							"sendPurchseRequest networking is ok.");
					String bodyText = null;
					HttpEntity entity = httpResponse.getEntity();
					try {
						bodyText = EntityUtils.toString(entity, "UTF-8");
					} catch (Exception e) {
						AppLog.warn(logTag, "internal error", e);
						BillingTracker.track(controller.mbgaOrderId, "06-6:sendIABReceiptFailed");
						return SendResult.create(
								-1008,
								"Unexpected response was found.");
					}
					AppLog.debug(logTag, "Http response is " + bodyText);
					publishProgress(60);
					JSONObject body = null;
					try {
						body = new JSONObject(bodyText);
					} catch (JSONException e) {
						AppLog.error(logTag,
								"Http response is not right json:" + bodyText);
						BillingTracker.track(controller.mbgaOrderId, "06-7:sendIABReceiptFailed");
						return SendResult.create(
								-1008,
								"Response json error");
					}
					// A body without "status" defaults to 500 and falls into the default branch.
					int status = body.optInt("status",
							500);
					SendResult result = null;
					switch (status) {
					// Status 0: if the consume succeeds the result is -1, otherwise 0; both reach
					// onPurchaseSuccess, and an unconsumed receipt is found again by a later
					// getPurchases check.
					case 0:
						AppLog.info(logTag,
								"This purchase data was processed successfully.");
						BillingTracker.track(controller.mbgaOrderId, "06-8:sendIABReceiptSuccess");
						controller.onReceiptSent();
						publishProgress(70);
						boolean consumeError = !consumeWithRetry(receipt);
						if (!consumeError) {
							BillingTracker.track(controller.mbgaOrderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status));
							result = SendResult.create(
									-1,
									"Complete success.");
						} else {
							BillingTracker.track(controller.mbgaOrderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status));
							result = SendResult.create(
									0,
									"Success.");
						}
						publishProgress(90);
						break;
					// Status 200 (already processed): a successful consume gives -3, a failed one
					// gives -2; both reach onPurchaseFailure.
					case 200:
						AppLog.info(logTag,
								"This purchase data was already processed.");
						BillingTracker.track(controller.mbgaOrderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status));
						publishProgress(70);
						boolean consumeError2 = !consumeWithRetry(receipt);
						if (!consumeError2) {
							BillingTracker.track(controller.mbgaOrderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status));
							result = SendResult
									.create(
											-3,
											"Complete success(Already processed).");
						} else {
							BillingTracker.track(controller.mbgaOrderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status));
							result = SendResult
									.create(
											-2,
											"Success(Already processed).");
						}
						publishProgress(90);
						break;
					// Status 103 consumes the receipt so it is not resent, whatever the consume
					// outcome, and reports -1010 through onPurchaseError.
					case 103:
						AppLog
								.error(
										logTag,
										"This purchase signature was invalid("
												+ status + "):"
												+ receipt.signedData);
						BillingTracker.track(controller.mbgaOrderId, "06-12:sendIABReceiptFailed", String.valueOf(status));
						AppLog.error(logTag, "Illegal data was removed.");

						consumeWithRetry(receipt);
						result = SendResult
								.create(
										-1010,
										"Signature error");

						break;
					// Status 100 does not consume, so the receipt remains for a later resend;
					// -1009 reaches onPurchaseError.
					case 100:
						AppLog.error(logTag, "This purchase request was failed("
								+ status + "):" + receipt.signedData);
						BillingTracker.track(controller.mbgaOrderId, "06-11:sendIABReceiptFailed", String.valueOf(status));
						result = SendResult.create(
								-1009,
								"Internal server error");

						break;
					// Status 104 consumes the receipt like 103 and reports the code from
					// BillingResponseCodes.mapServerCode(104).
					case 104:
						AppLog
								.error(
										logTag,
										"Unknown purchase api response("
												+ status + "):"
												+ body.toString());
						BillingTracker.track(controller.mbgaOrderId, "06-16:sendIABReceiptFailed", String.valueOf(status));
						AppLog.error(logTag, "Illegal data was removed.");

						consumeWithRetry(receipt);
						result = SendResult
								.create(
										BillingResponseCodes
												.mapServerCode(status),
										"Invalid JWT sign");
						break;
					// Any other status, including the 500 default, is mapped by mapServerCode and
					// leaves the receipt unconsumed.
					default:
						AppLog.error(logTag, "Unknown purchase api response("
								+ status + "):" + body.toString());
						BillingTracker.track(controller.mbgaOrderId, "06-16:sendIABReceiptFailed", String.valueOf(status));
						result = SendResult.create(
								BillingResponseCodes.mapServerCode(status),
								"Server error");
						break;
					}
					return result;
				} else {
					if (httpResponse == null) {
						AppLog.error(logTag, "sendPurchseRequest network error: no response");
						return SendResult
								.create(-1008,
										"Bad response on sendPurchaseRequest()");
					}
					// Collects every response header into the log entry to help diagnose the
					// failed status.
					StringBuffer sb = new StringBuffer();
					for (Header header : httpResponse.getAllHeaders()) {
						sb.append(header.getName() + ":" + header.getValue()
								+ "\n");
					}
					AppLog.error(logTag, "sendPurchseRequest network error:\n"
							+ httpResponse.getStatusLine() + "\n" + sb);
					BillingTracker.track(controller.mbgaOrderId, "06-5:sendIABReceiptFailed", httpResponse.getStatusLine().getReasonPhrase());
					SendResult result = SendResult
							.create(-1008,
									"Bad response on sendPurchaseRequest()");
					return result;
				}
			} catch (ClientProtocolException e) {
				AppLog.warn(logTag, "doSendRequest error", e);
				BillingTracker.track(controller.mbgaOrderId, "06-3:sendIABReceiptFailed");
				SendResult result = SendResult.create(
						-1008,
						"Network error on doSendRequest()");
				return result;
			} catch (java.io.IOException e) {
				AppLog.warn(logTag, "doSendRequest error", e);
				BillingTracker.track(controller.mbgaOrderId, "06-4:sendIABReceiptFailed");
				SendResult result = SendResult
						.create(-1008,
								"Network error on doSendRequest()");
				return result;
			}
		}

		/**
		 * A new client is built for every send, with http on port 80 and https on 443 registered,
		 * and both connect and read timeouts set to 10 * 1000 = 10000 ms.
		 */
		private HttpResponse sendHttpRequest(String postBody)
				throws ClientProtocolException, IOException {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			final SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			final int TIMEOUT = 10 * 1000;
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			ClientConnectionManager conman = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(conman, params);

			// The endpoint comes from the session's store; a null URL returns null rather than
			// throwing.
			String endpoint = controller.session.getStore().getPurchase();
			if (endpoint == null) {
				AppLog.error(logTag, "Failed to get IAP API endpoint URL");
				return null;
			}
			AppLog.debug(logTag, "IAB API URL is " + endpoint);
			// The URL is split into a path for the request line and a host, port and scheme for
			// HttpHost; a URL without a port gives -1, which resolves to the registered default of
			// 80 or 443.
			Uri uri = Uri.parse(endpoint);
			HttpPost unvalidatedPostMethod = new HttpPost(uri.getPath());
			// Marks the body as the token produced by ShellUtils.createSignedRequestToken in
			// buildRequestBody.
			unvalidatedPostMethod.setHeader("Content-Type", "application/jwt");
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri
					.getScheme());

			prepareRequest(host, client, unvalidatedPostMethod);

			StringEntity entity = new StringEntity(postBody, "UTF-8");
			unvalidatedPostMethod.setEntity(entity);

			AppLog.debug(logTag, "HTTP Post is " + unvalidatedPostMethod);
			HttpResponse httpResponse = client.execute(host,
					unvalidatedPostMethod);
			return httpResponse;
		}

		/**
		 * Receives the host, client and request just before the body is attached; currently it
		 * leaves them unchanged.
		 */
		private void prepareRequest(HttpHost host, DefaultHttpClient client,
				HttpPost request) {
			// hook for adjusting the request before it is sent; does nothing.
		}

		/**
		 * Also forgets the activity, so onProgressUpdate sees a difference and can show the dialog
		 * again on the current activity.
		 */
		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				activity = null;
			}
		}

		/**
		 * Dismisses first so at most one spinner exists; it is shown only on a live activity and
		 * cannot be cancelled while the receipt is posted.
		 */
		private void showProgressDialog() {
			dismissProgressDialog();
			final Activity current = controller.getCurrentActivity();
			if (current != null && !current.isFinishing()) {
				activity = current;
				progressDialog = new ProgressDialog(current);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog
						.setMessage(controller.localize("\u8cfc\u5165\u30c7\u30fc\u30bf\u3092\n\u9001\u4fe1\u4e2d\u3067\u3059..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		private boolean consumeWithRetry(Purchase purchase) {
			// With MAX_RETRY at 1 the loop makes exactly one attempt: a failure raises trial to 1,
			// which ends the loop and returns false.
			final int MAX_RETRY = 1;
			int trial = 0;
			boolean consumed = false;
			while (trial < MAX_RETRY && !consumed) {
				try {
					consumePurchase(purchase);
					consumed = true;
				} catch (IabException e) {
					AppLog.warn(logTag, trial + ": " + e.message, e);
					++trial;
				}
			}
			return consumed;
		}

		/**
		 * Ends the Coin Purchase sequence before either branch, so a retry can begin it again and
		 * the force exit in onPurchaseFinished finds nothing active.
		 */
		@Override
		protected void onPostExecute(SendResult resposeCode) {
			dismissProgressDialog();
			controller.endCoinPurchase();
			// Only -1008 offers a retry; it comes from network exceptions, non-200 or missing
			// responses, a missing endpoint, and bodies that cannot be read or parsed as JSON.
			if (resposeCode.responseCode == -1008) {
				showRetryDialog(receipt, resposeCode);
			} else {
				controller.onPurchaseFinished(resposeCode.responseCode,
						resposeCode.message, receipt);
			}
		}

		private void showRetryDialog(final Purchase purchaseData,
				final SendResult sendResult) {
			BillingTracker.track(controller.mbgaOrderId, "08:invokeIABSendReceiptRetry");
			final String title = controller.localize("ネットワークエラー");
			final String message = controller.localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
			final String positive = controller.localize("再試行");
			final String negative = controller.localize("キャンセル");

			// With no usable activity the failure is delivered as the final result and no retry is
			// offered.
			final Activity currentActivity = controller.getCurrentActivity();
			if (currentActivity == null || currentActivity.isFinishing()) {
				AppLog.warn(logTag,
						"could not show retry-confirmation-dialog.");
				controller.onPurchaseFinished(sendResult.responseCode, sendResult.message, purchaseData);
			} else {
				controller.dialogHelper.showTwoButtonConfirm(currentActivity, title, message,
						positive, negative,
						new ConfirmButtonsCallback() {

							public void onPositive() {
								AppLog.debug(logTag,
										"re-launching coin purchase flow.");
								BillingTracker.track(controller.mbgaOrderId, "08-1:invokeIABSendReceiptRetryGo");
								// Retrying starts a new ReceiptSendTask through launchCoinPurchase
								// with the same receipt, since an AsyncTask instance cannot be
								// executed twice.
								controller.launchCoinPurchase(receipt);
							}

							public void onNegative() {
								BillingTracker.track(controller.mbgaOrderId, "08-2:invokeIABSendReceiptRetryUserCanceled");
								controller.onPurchaseFinished(sendResult.responseCode, sendResult.message, purchaseData);
							}
							
						});
			}
		}

		/** Consumes the item, which is the final purchase flow. */
		private void consumePurchase(Purchase purchase) throws IabException {
			// Runs on the task's worker thread and consumes by purchaseToken; a non-OK reply
			// throws with Play's code and a RemoteException throws -1001, both of which
			// consumeWithRetry turns into false.
			String purchaseInfo = purchase.productId + "("
					+ purchase.purchaseToken + ")";
			try {
				AppLog.debug(logTag, "Consuming " + purchaseInfo);
				BillingTracker.track(controller.mbgaOrderId, "07:invokeIABConsuming", purchase.purchaseToken);
				String token = purchase.purchaseToken;
				int response = controller.billingService.consumePurchase(API_VERSION, controller.appInfo
						.getPackageName(), token);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					AppLog.error(logTag, "Error consuming " + purchaseInfo
							+ ". " + BillingResponseCodes.describe(response));
					BillingTracker.track(controller.mbgaOrderId, "07-2:invokeIABConsumingFailed");
					throw new IabException(controller, response, "Error consuming "
							+ purchaseInfo);
				}
				AppLog.debug(logTag, "Successfully consumed " + purchaseInfo);
				BillingTracker.track(controller.mbgaOrderId, "07-1:invokeIABConsumingSuccess");
			} catch (RemoteException e) {
				AppLog.warn(logTag, "Remote error on consuming "
						+ purchaseInfo, e);
				BillingTracker.track(controller.mbgaOrderId, "07-3:invokeIABConsumingFailed", e.getMessage());
				throw new IabException(controller, -1001,
						"Remote exception while consuming.");
			}
		}

		/** Builds the signed request body for the receipt. */
		private String buildRequestBody(Purchase receipt) {
			// Puts the method name, two session values, the receipt's signed data and signature,
			// and SDK details into JSON; failure to build the JSON is only logged.
			String appId = controller.session.getRefreshToken();
			String userId = controller.session.getAccessToken();
			JSONObject json = new JSONObject();
			try {
				json.put("method", "google_checkout_v3");
				json.put("app_id", appId);
				json.put("user_id", userId);
				json.put("signed_data", receipt.signedData);
				json.put("signature", receipt.signature);
				json
						.put("sdk_version", UserAgentConfig.getInstance()
								.getVersion());
				json.put("sdk_type", "ralnevan-shellapp-sdk-android");
				json.put("type", "4");
			} catch (JSONException e) {
				AppLog.warn(logTag, "json serialize error:", e);
			}
			// ShellUtils.createSignedRequestToken turns the JSON, the context and the session into
			// the string that sendHttpRequest posts.
			String requestBody = ShellUtils.createSignedRequestToken(
					controller.ralnevanContext, controller.session, json);
			return requestBody;
		}

	}
}
