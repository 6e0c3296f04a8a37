package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController$ConfirmCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use Ralnevan SDK to enable Google In-App Billing Version 3.
 */
public class GoogleInAppBillingV3Controller {

	/**
	 * Shared by the nested classes through static import, so all billing log lines carry one tag.
	 */
	static String logTag = "GoogleInAppBillingV3Controller";

	/** creates the instance of Ralnevan Google IAB. */
	public static GoogleInAppBillingV3Controller createInstance() {
		instance = new GoogleInAppBillingV3Controller();
		return instance;
	}

	/** Whether the instance of Ralnevan Google IAB has been created. */
	public static boolean hasInstance() {
		return instance != null;
	}

	/** get the instance of Ralnevan Google IAB. */
	public static GoogleInAppBillingV3Controller getInstance() {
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
	 * Only one sequence (details, IAB purchase, coin purchase or get purchases) may run at a time.
	 * beginSequence sets this flag and endSequence clears it.
	 */
	private boolean sequenceInProgress = false;
	private String currentSequence = "";
	private ServiceConnection serviceConnection;
	private Context context;
	private boolean enabled = true;

	RalnevanContext ralnevanContext;
	RalnevanSession session;
	DeviceInfo appInfo;
	/** Order id used as the key of billing tracking. */
	String mbgaOrderId = null;
	ConfirmDialogController dialogHelper;

	/**
	 * Set only in onServiceConnected. A disconnect clears billingService but leaves this flag at
	 * its last value.
	 */
	boolean billingSupported;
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
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// NOTE: item type of in-app products
	protected static final String ITEM_TYPE_INAPP = "inapp";

	private static final String DETAILS_LIST = "DETAILS_LIST";

	private GoogleInAppBillingV3Controller$ActivityProvider activityProvider;
	private GoogleInAppBillingV3Controller$PurchaseListener purchaseListener;
	
	/**
	 * Throws -1011 without changing state if any sequence is already running. Callers turn that
	 * into a listener callback.
	 */
	private void beginSequence(String sequence) throws GoogleInAppBillingV3Controller$IabException {
		if (sequenceInProgress) {
			AppLog.error(logTag, "Can't start " + sequence
					+ " sequence because " + currentSequence
					+ " is in progress.");
			throw new GoogleInAppBillingV3Controller$IabException(this,
					-1011,
					"Cannot enter into " + sequence + " sequence.");
		}
		currentSequence = sequence;
		sequenceInProgress = true;
		AppLog.debug(logTag, "Starting " + sequence + " sequence.");
	}

	/**
	 * Logs every failing condition, not just the first, and then requires all three to pass.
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

	private void beginProductDetails() throws GoogleInAppBillingV3Controller$IabException {
		beginSequence("Get Product Details");
	}

	void endProductDetails() {
		endSequence("Get Product Details");
	}

	private void beginIabPurchase() throws GoogleInAppBillingV3Controller$IabException {
		beginSequence("IAB Purchase");
	}

	private void endIabPurchase() {
		endSequence("IAB Purchase");
	}

	private void beginCoinPurchase() throws GoogleInAppBillingV3Controller$IabException {
		beginSequence("Coin Purchase");
	}

	void endCoinPurchase() {
		endSequence("Coin Purchase");
	}

	private void beginPurchases() throws GoogleInAppBillingV3Controller$IabException {
		beginSequence("Get Purchases");
	}

	void endPurchases() {
		endSequence("Get Purchases");
	}

	/**
	 * Clears the flag whatever sequence is current. onPurchaseFinished uses it so a finished flow
	 * always leaves the controller idle.
	 */
	private void forceExitSequence() {
		if (sequenceInProgress) {
			AppLog.warn(logTag, "Force exit from " + currentSequence
					+ " sequence.");
		}
		endSequence(null);
	}

	/**
	 * A name mismatch is only logged. The flag is cleared even when it belonged to another
	 * sequence.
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

	Activity getCurrentActivity() {
		if (activityProvider != null) {
			return activityProvider.getActivity();
		} else {
			return null;
		}
	}

	private GoogleInAppBillingV3Controller() {
		// hide
	}

	private ServiceConnection createServiceConnection(
			final Context context) {
		return new ServiceConnection() {
			// A RemoteException here leaves billingSupported at its previous value, which is false
			// on a first connection.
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

			// billingSupported is kept, but canStartPurchase still fails because billingService is
			// now null.
			public void onServiceDisconnected(ComponentName name) {
				AppLog.debug(logTag, "Billing service disconnected.");
				billingService = null;
			}
		};
	}

	void onReceiptSent() {
		// NOTE: hook called after the server accepted the receipt.
	}

	/**
	 * A missing RESPONSE_CODE counts as OK. A Long is narrowed by cast. Any other type throws an
	 * unchecked RuntimeException, which the IabException handlers do not catch.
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
	 * Same rules as the Intent overload: missing means OK, Long is narrowed, and any other type
	 * throws RuntimeException.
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
	 * Returns its input unchanged. Every user-visible dialog string passes through here.
	 */
	String localize(String rawString) {
		return rawString;
	}
	
	/**
	 * Maps codes to callbacks: -1 and 0 go to success, -2 to -4 to failure, 1 to cancelled, and
	 * anything else to error. Cleanup runs only when a listener is set, so with a null listener
	 * the sequence flag stays set.
	 */
	public void onPurchaseFinished(int responseCode, String message,
			GoogleInAppBillingV3Controller$Purchase purchaseData) {
		final GoogleInAppBillingV3Controller$PurchaseListener listener = this.purchaseListener;
		AppLog.debug(logTag, "onPurchaseFinished: " + responseCode + ", "
				+ message + ", " + purchaseData);
		BillingTracker.track(mbgaOrderId, "09:IABFinished", responseCode+", "+message+", "+purchaseData);
		if (listener == null) {
			AppLog.warn(logTag, "onPurchaseFinished callback listener is null.");
		} else {
			// True whenever a receipt object was passed in. It does not check that consumption
			// could still succeed.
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

			// Dropping the provider, session and listener here means each purchase or orphan check
			// must pass them in again.
			activityProvider = null;
			session = null;
			purchaseListener = null;
			forceExitSequence();
		}
	}

	/**
	 * With no live activity the receipt is resent without asking. Cancelling reports code 1 with
	 * the receipt, so the listener sees onPurchaseCancelled with canReceiptBeConsumed true.
	 */
	private void showResendDialog(final GoogleInAppBillingV3Controller$Purchase purchaseData) {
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
					new ConfirmDialogController$ConfirmCallback() {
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
	 * getPurchases2 makes binder calls, so it runs in doInBackground. The result is handled in
	 * onPostExecute on the main thread.
	 */
	private class UnconsumedItemFetchTask extends
			AsyncTask<Void, Void, Result> {

		protected Result loadUnconsumed(Void... params) {
			try {
				return Result.success(getPurchases2());
			} catch (GoogleInAppBillingV3Controller$IabException e) {
				return Result.failure(e);
			}
		}

		protected void handleUnconsumed(Result unconsumedItems) {
			if (unconsumedItems.isSuccess()) {
				final List<GoogleInAppBillingV3Controller$Purchase> unconsumedItemsValue = (List<GoogleInAppBillingV3Controller$Purchase>) unconsumedItems
						.getSuccessValue();
				// Must end before showResendDialog, because launchCoinPurchase begins the coin
				// sequence and would otherwise fail with -1011.
				endPurchases();
				if (unconsumedItemsValue == null || unconsumedItemsValue.isEmpty()) {
					onPurchaseFinished(
							-4,
							"No unconsumed item found.", null);
				} else {
					// Only the first receipt is resent. The rest stay owned and are found again by
					// the next check.
					if (unconsumedItemsValue.size() > 1) {
						AppLog
								.warn(logTag,
										"There are more than 1 unconsumed items...Processing the first one.");
					}
					GoogleInAppBillingV3Controller$Purchase unconsumed = unconsumedItemsValue
							.get(0);
					showResendDialog(unconsumed);
				}
			} else {
				GoogleInAppBillingV3Controller$IabException e = (GoogleInAppBillingV3Controller$IabException) (unconsumedItems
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
	 * If another sequence is running, the -1011 error goes straight to the listener and no task is
	 * started.
	 */
	private void consumeUnconsumedItems() {
		AppLog.debug(logTag, "launching Consume unconsumed item flow");
		try {
			beginPurchases();
			new UnconsumedItemFetchTask().execute();
		} catch (GoogleInAppBillingV3Controller$IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
		}
	}

	/**
	 * Pages through owned in-app items until the continuation token is null or empty. An entry
	 * whose JSON fails to parse is added as null.
	 */
	final List<GoogleInAppBillingV3Controller$Purchase> getPurchases2() throws GoogleInAppBillingV3Controller$IabException {
		List<GoogleInAppBillingV3Controller$Purchase> ownedItems = new ArrayList<GoogleInAppBillingV3Controller$Purchase>();

		// Get the list of purchased items they own.
		String continueToken = null;

		do {
			AppLog.debug(logTag, "Calling getPurchases with continuation token: " + continueToken);
			Bundle ownedItemsBundle;
			try {
				ownedItemsBundle = billingService.getPurchases(API_VERSION, appInfo
						.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			} catch (RemoteException e) {
				AppLog.warn(logTag, "Remote error on getPurchases().", e);
				throw new GoogleInAppBillingV3Controller$IabException(this, -1001,
						"Remote exception while consuming.");
			}
			int responseResultCode = getResponseCode(ownedItemsBundle);
			AppLog.debug(logTag, "Owned items response: "
					+ String.valueOf(responseResultCode));
			if (responseResultCode != BILLING_RESPONSE_RESULT_OK) {
				AppLog.warn(logTag, "getPurchases() failed: "
						+ BillingResponseCodes.describe(responseResultCode));
				throw new GoogleInAppBillingV3Controller$IabException(this, responseResultCode,
						"getPurchases() failed.");
			}
			// All three lists must be present on every page, or the whole call fails with -1002.
			if (!(ownedItemsBundle.containsKey(INAPP_PURCHASE_ITEM_LIST)
					&& ownedItemsBundle.containsKey(INAPP_PURCHASE_DATA_LIST) && ownedItemsBundle
					.containsKey(INAPP_DATA_SIGNATURE_LIST))) {
				AppLog
						.error(logTag,
								"Bundle returned from getPurchases() doesn't contain required fields.");
				throw new GoogleInAppBillingV3Controller$IabException(this,
						-1002,
						"Corrupted response received on getPurchases().");
			}

			ArrayList<String> purchaseDataList = ownedItemsBundle
					.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItemsBundle
					.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);

			// Signatures are matched to data by index, so both lists must have the same length.
			for (int j = 0; j < purchaseDataList.size(); ++j) {
				String purchaseData = purchaseDataList.get(j);
				ownedItems.add(GoogleInAppBillingV3Controller$Purchase.parse(purchaseData, signatureList
						.get(j)));
				AppLog.debug(logTag, "Added unconsumed receipt: "
						+ purchaseData);
			}

			continueToken = ownedItemsBundle.getString(INAPP_CONTINUATION_TOKEN);
			AppLog.debug(logTag, "Continuation token: " + continueToken);

			// Check if returned continuation token is empty or not
		} while (!TextUtils.isEmpty(continueToken));

		return ownedItems;
	}

	/**
	 * Does nothing when not bound. billingService is left as it was, because onServiceDisconnected
	 * is not called for an explicit unbind.
	 */
	public void unbindBillingService(final Context context) {
		if (serviceConnection != null) {
			AppLog.info(logTag, "Unregistering Google IAB services.");
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * A second call replaces serviceConnection without unbinding the earlier one. setPackage is
	 * needed because recent Android versions reject implicit service intents.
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
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Must run before purchase or the fetch calls, which read appInfo and dialogHelper.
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
	 * Looks for owned but unconsumed items and offers to resend the first one to the server.
	 */
	public void checkOrphanedReceipts(final GoogleInAppBillingV3Controller$ActivityProvider activityProvider,
			final RalnevanSession session, final GoogleInAppBillingV3Controller$PurchaseListener purchaseListener) {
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
	 * The tracking value joins six fields with ':' and URL-encodes them. For example,
	 * "N5:Op:arm:4.4:12:1.0" becomes "N5%3AOp%3Aarm%3A4.4%3A12%3A1.0". If encoding fails the value
	 * stays "".
	 */
	public void purchase(final GoogleInAppBillingV3Controller$ActivityProvider activityProvider,
			final RalnevanSession session, String mbgaOrderId, String productId,
			String productType, String price,
			final GoogleInAppBillingV3Controller$PurchaseListener purchaseListener) {
		this.activityProvider = activityProvider;
		this.session = session;
		this.purchaseListener = purchaseListener;

		//For billing tracking
		String buildConsole = DeviceInfo.getDevice();
		String carrier = appInfo.getNetworkOperatorName2();
		String cpu = DeviceInfo.getCpuAbi();
		String osver = DeviceInfo.getOsVersion();
		String appver = String.valueOf(appInfo.getVersionCode());
		String sdkver = UserAgentConfig.getInstance().getVersion();
		String aidsVal = buildConsole+":"+carrier+":"+cpu+":"+osver+":"+appver+":"+sdkver;
		String aidsValEnc = "";
		try {
			aidsValEnc = URLEncoder.encode(aidsVal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Ignored
		}

		this.mbgaOrderId = mbgaOrderId;
		BillingTracker.track(mbgaOrderId, "01:ngCommandReceived", aidsValEnc);

		if (!canStartPurchase()) {
			onPurchaseFinished(
					-1012,
					"BillingService is not supported in this console.", null);
		} else {
			// The payload is {"key": mbgaOrderId, "unitPrice": price}, for example
			// {"key":"o1","unitPrice":"100"}. The first argument of toProductJson receives the
			// order id.
			launchPurchaseFlow(productId, toProductJson(mbgaOrderId,
					productType, price));
			// NOTE: onActivityResult is expected to be called
		}
	}

	/**
	 * listener must be non-null. It is called on the main thread, and the sequence ends only after
	 * it returns, so a purchase started inside onSkuDetailsLoaded is refused.
	 */
	public void getSkuDetails2(final List<String> productIds, final
			GoogleInAppBillingV3Controller$SkuDetailsListener listener) {
		if (!canStartPurchase()) {
			listener
					.onError(
							-1012,
							"BillingService is not supported in this console.");
			return;
		}
		try {
			beginProductDetails();
			new AsyncTask<List<String>, Void, Result>(){
				protected Result loadDetails(
						List<String>... params){
					try{
						return Result.success(fetchSkuDetails(params[0]));
					}catch(GoogleInAppBillingV3Controller$IabException e){
						return Result.failure(e);
					}
				}
				
				protected void handleResult(Result result){
					if(result.isSuccess()){
						List details = (List) result
								.getSuccessValue();
						listener.onSkuDetailsLoaded(details);
						endProductDetails();
					}else{
						GoogleInAppBillingV3Controller$IabException e = (GoogleInAppBillingV3Controller$IabException) result.getFailureValue();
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
		} catch (GoogleInAppBillingV3Controller$IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			listener.onError(e.response, e.message);
		}
	}
	
	/**
	 * Bundle needs an ArrayList, hence the copy. A single malformed detail entry fails the whole
	 * call with -1002.
	 */
	private List<GoogleInAppBillingV3Controller$SkuDetails> fetchSkuDetails(List<String> productIds) throws GoogleInAppBillingV3Controller$IabException {
		Bundle itemIds = new Bundle();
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
			throw new GoogleInAppBillingV3Controller$IabException(this, -1001,
					"Remote exception while consuming.");
		}
		int responseResultCode = getResponseCode(productDetailsBundle);
		AppLog.debug(logTag, "sku details response: " + String.valueOf(responseResultCode));
		
		if (responseResultCode != BILLING_RESPONSE_RESULT_OK) {
			AppLog.warn(logTag, "getSkuDetails() failed: "
					+ BillingResponseCodes.describe(responseResultCode));
			throw new GoogleInAppBillingV3Controller$IabException(this, responseResultCode,
					"getSkuDetails() failed.");
		}
		if (!(productDetailsBundle.containsKey(DETAILS_LIST))) {
			AppLog
					.error(logTag,
							"Bundle returned from getSkuDetails() doesn't contain required fields.");
			throw new GoogleInAppBillingV3Controller$IabException(this,
					-1002,
					"Corrupted response received on getSkuDetails().");
		}

		List<GoogleInAppBillingV3Controller$SkuDetails> items = new ArrayList<GoogleInAppBillingV3Controller$SkuDetails>();
		Iterator<String> productDetailsItr = productDetailsBundle
				.getStringArrayList(DETAILS_LIST).iterator();
		while (productDetailsItr.hasNext()) {
			String purchaseData = (String) productDetailsItr.next();
			try {
				items.add(new GoogleInAppBillingV3Controller$SkuDetails(this, purchaseData));
			} catch (JSONException e) {
				AppLog.error(logTag, "Sku details is not right json:"
						+ purchaseData);
				throw new GoogleInAppBillingV3Controller$IabException(this,
						-1002,
						"Corrupted response received on getSkuDetails().");
			}
		}
		return items;
	}
	
	/**
	 * The buy intent is fetched before the activity check. On success the IAB sequence stays open
	 * until onActivityResult ends it.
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
				GoogleInAppBillingV3Controller$IabException e = new GoogleInAppBillingV3Controller$IabException(this,
					-1014,
					"Failed to get current Activity");
				AppLog.warn(logTag, e.message + "\nDesc: "
						+ BillingResponseCodes.describe(e.response), e);
				onPurchaseFinished(e.response, e.message, null);
				return;
			}
			currentActivity.startActivity(purchaseActIntent);
		} catch (GoogleInAppBillingV3Controller$IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
		}
	}

	/**
	 * stringData is passed as the developer payload. The returned PendingIntent travels inside an
	 * intent for GoogleInAppBillingV3Activity, together with mbgaOrderId.
	 */
	private Intent createBuyIntent(String productId, String stringData)
			throws GoogleInAppBillingV3Controller$IabException {
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = billingService
					.getBuyIntent(API_VERSION,
							appInfo.getPackageName(),
							productId,
							ITEM_TYPE_INAPP, stringData);
		} catch (RemoteException e) {
			AppLog.warn(logTag, "RemoteException while launching purchase flow", e);
			throw new GoogleInAppBillingV3Controller$IabException(this, -1001,
					"Remote exception while starting purchase flow");
		}

		int response = getResponseCode(buyIntentBundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			AppLog.error(logTag, "Unable to buy item, Error response: "
					+ BillingResponseCodes.describe(response));
			throw new GoogleInAppBillingV3Controller$IabException(this, response, "Unable to buy item");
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
	 * The IAB sequence ends first so that launchCoinPurchase can begin the coin sequence.
	 * requestCode is ignored and the method always returns true.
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
			// A result without RESPONSE_CODE counts as OK here, so RESULT_OK alone leads to
			// receipt parsing.
			int responseCode = getResponseCode(data);
			if (resultCode == Activity.RESULT_OK
					&& responseCode == BILLING_RESPONSE_RESULT_OK) {
				GoogleInAppBillingV3Controller$Purchase purchaseData = GoogleInAppBillingV3Controller$Purchase.parse(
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
	 * A JSONException is only logged, and whatever was put so far is still serialized.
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
	 * purchaseData must be non-null because it is read in the first log line. If the coin sequence
	 * cannot begin, the receipt is still passed on so the listener learns it remains consumable.
	 */
	void launchCoinPurchase(GoogleInAppBillingV3Controller$Purchase purchaseData) {
		AppLog.debug(logTag, "launching Virtual currency purchase flow: "
				+ purchaseData.signedData + " : " + purchaseData.signature);
		BillingTracker.track(mbgaOrderId, "05:invokeIABSendReceipt");
		try {
			beginCoinPurchase();
			new GoogleInAppBillingV3Controller$ReceiptSendTask(this).execute(purchaseData);
			// NOTE: this is asynchronously process.
		} catch (GoogleInAppBillingV3Controller$IabException e) {
			AppLog.warn(logTag, e.message + "\nDesc: "
					+ BillingResponseCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, purchaseData);
		}
	}
}
