/*
 * Runs an in-app purchase as a chain of asynchronous callbacks, each step starting the next:
 * purchase-limit check, orphaned-receipt check, server product list, Google SKU lookup, product
 * chooser, server order request, then the Google purchase. restoreOrphanedPurchases runs only the
 * orphaned-receipt check. A static inProgress flag, shared by all instances, rejects a second flow
 * until the running one reaches one of five terminal methods (notifySuccess, notifyCancel,
 * notifyFinished, finishWithErrorCode, finishWithError), each of which clears the flag and calls
 * exactly one listener method. Errors raised after the chooser has opened usually return to it,
 * while earlier failures end the flow after an error dialog.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.ProductListCallback;
import com.ralnevan.android.shellappsdk.request.ProductListRequest;
import com.ralnevan.android.shellappsdk.request.ProductListRequester;
import com.ralnevan.android.shellappsdk.request.ProductListResponse;
import com.ralnevan.android.shellappsdk.request.PurchaseRequest;
import com.ralnevan.android.shellappsdk.request.PurchaseRequester;
import com.ralnevan.android.shellappsdk.request.PurchaseResponse;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as a fa&ccedil;ade for the Google IAB system.
 * <p>
 * This class provides methods for initiating the process of making
 * an in-app purchase against the Google IAB system, and initiating
 * the process of restoring purchases that were made but not yet
 * delivered.
 * <p>
 * This class encapsulates the http requests and response processing necessary
 * to support in-app purchases and purchase restoration.
 * <p>
 * The results are delivered through the PurchaseCallback instance.
 */

public class PurchaseController {

    /**
     * Static, so it is shared by every instance in the process. Only the five terminal methods
     * clear it, so it stays true while an error or result dialog waits for OK.
     */
    private static boolean inProgress;

    /**
     * Source of the Activity (its context is cast to Activity throughout), the ralnevan context
     * and the session; the context must be an Activity or those casts throw ClassCastException.
     */
    private RalnevanWebView webView;
    /**
     * Used only when building the ProductChooserDialog.
     */
    private JSONObject requestParams;
    /**
     * Replaced by each accepted startPurchase or restoreOrphanedPurchases call; every terminal
     * method reports to it.
     */
    private PurchaseCallback listener;
    /**
     * Server product list set by getProductList; verifyProductsInIab checks it and every rebuilt
     * chooser shows it.
     */
    List<Product> items;
    /**
     * Holds the purchasable price from the product list response. The chooser shows it as the
     * purchase limit.
     */
    String purchasablePrice;
    /**
     * Shown as the chooser title.
     */
    String vcName;
    String vcUnitName;
    /**
     * Google SKU details for the ids in items, matched by product id in verifyProductsInIab.
     */
    List<GoogleInAppBillingV3Controller.SkuDetails> iabProductDetails;
    /**
     * Set in completePurchase so that showSuccessDialog can show the price of the chosen item
     * after Google reports success.
     */
    private Product pendingPurchase;
    /**
     * Set while the chooser is open and cleared on selection or cancel, so a later
     * showPurchaseDialog builds a fresh one.
     */
    ProductChooserDialog dialog;
    /**
     * At most one spinner exists, because showProgressDialog dismisses any earlier one first.
     */
    private ProgressDialog progressDialog;

    /**
     * Only stores its arguments; nothing runs until startPurchase or restoreOrphanedPurchases is
     * called.
     */
    public PurchaseController(RalnevanWebView webView, JSONObject requestParams) {
        this.webView = webView;
        this.requestParams = requestParams;
    }

    /**
     * Initiate IAP flow.
     * No purchase is guaranteed to occur, since the requests done on the way may
     * determine that the user is not able to make purchases.
     *
     * @param callback  success and cancellation notifications will be sent to this instance.
     *
     * @see #completePurchase(Product)
     * @see #showSuccessDialog()
     * @see #notifySuccess()
     * @see #notifyCancel()
     * @see #showCancelDialog()
     */
    public void startPurchase(PurchaseCallback callback) {
        // A rejected call reports onException to its own callback; the running flow keeps its
        // listener, and inProgress stays set by it.
        if (inProgress) {
            AppLog.error("PurchaseController", "Another instance of PurchaseController is running");
            callback.onException(new IllegalStateException("Another instance of PurchaseController is running"));
            return;
        }
        // The listener is set before the flow starts because any step, even a synchronous one, may
        // report through it.
        listener = callback;
        inProgress = true;
        beginPurchaseFlow();
    }

    /**
     * Mostly a utility method, to know whether any orphaned purchases were found.
     * This does not initiate a purchase flow. It just attempts to retrieve any purchases that were "lost" in
     * a previous attempt.
     *
     * @param callback  success and cancellation notifications will be sent to this instance.
     * @see #checkOrphanedReceipt()
     * @see #notifySuccess()
     * @see #notifyCancel()
     */
    public void restoreOrphanedPurchases(PurchaseCallback callback) {
        // Same guard as startPurchase: a rejected call gets onException on its own callback and
        // leaves the running flow untouched.
        if (inProgress) {
            AppLog.error("PurchaseController", "Another instance of PurchaseController is running");
            callback.onException(new IllegalStateException("Another instance of PurchaseController is running"));
            return;
        }
        listener = callback;
        inProgress = true;
        // Unlike the purchase flow, no progress spinner is shown here.
        GoogleInAppBillingV3Controller.ActivityProvider activityProvider =
                new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        GoogleInAppBillingV3Controller.PurchaseListener purchaseListener =
                new GoogleInAppBillingV3Controller.PurchaseListener() {
            // A restored item shows the restore message and ends with onSuccess once the user taps
            // OK.
            @Override
            public void onPurchaseSuccess(int response, String purchaseData) {
                AppLog.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                showRestoreDialog();
            }

            @Override
            public void onPurchaseError(int errorCode, String message, boolean validation) {
                AppLog.error("PurchaseController", "checkOrphanedReceipt() got error:" + errorCode + ":" + message);
                if(errorCode == -1012) {
                    // In App Billing is not available on this device; finish without an error.
                    notifySuccess();
                } else {
                    // Any other code shows the matching error dialog and ends with onError after
                    // OK.
                    handleErrorCode(errorCode);
                }
            }

            @Override
            public void onPurchaseFailure(int response, String message) {
                // -4 means nothing was left to restore, which counts as success with no dialog;
                // any other failure code shows the resent message and ends with onCancel.
                if (response == -4) {
                    AppLog.debug("PurchaseController", "Orphaned item was not found.");
                    notifySuccess();
                } else {
                    AppLog.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                    notifyItemCancelled();
                }
            }

            // A cancellation ends the flow with onFinish and shows no dialog.
            @Override
            public void onPurchaseCancelled(int response, String message, boolean validation) {
                cleanupAndClose();
            }
        };

        GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
                activityProvider, getRalnevanSession(), purchaseListener);
    }

    /**
     * Begins the purchase process by verifying the user's purchase limit,
     * followed by a check for orphaned purchases.
     */
    private void beginPurchaseFlow() {
        // This spinner stays up through the limit check, the receipt check, the product list and
        // the SKU lookup, until showPurchaseDialog or an error handler dismisses it.
        showProgressDialog();
        UserPurchaseLimitFlow flow = new UserPurchaseLimitFlow(getWebView());
        // Only onVerified moves the flow forward; every other outcome ends it.
        flow.start(new Callback() {
            @Override
            public void onVerified() {
                checkOrphanedReceipt();
            }

            @Override
            public void onException(Throwable e) {
                AppLog.warn("PurchaseController", "exception:", e);
                handleError(e);
            }

            @Override
            public void onApiError(ErrorResponse errorResponse) {
                // The error and its description are joined with a colon, e.g. "a:b", and reported
                // through the network error dialog and then onException.
                String message = errorResponse.getError() + ":"
                        + errorResponse.getErrorDescription();
                AppLog.error("PurchaseController", "error: " + message);
                handleError(new Exception(message));
            }

            // A denied limit check ends the flow with onFinish without an error dialog from this
            // class.
            @Override
            public void onDenied() {
                cleanupAndClose();
            }
        });
    }

    /**
     * Checks for any orphaned purchases.
     * If none is found, continues with the product list.
     *
     * @see #getProductList()
     */
    final void checkOrphanedReceipt() {
        // Same receipt check as restoreOrphanedPurchases, except that "not found" (-4) continues
        // to the product list and -1012 is not special-cased.
        GoogleInAppBillingV3Controller.ActivityProvider activityProvider =
                new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        GoogleInAppBillingV3Controller.PurchaseListener purchaseListener =
                new GoogleInAppBillingV3Controller.PurchaseListener() {

            // A found and consumed orphan stops the purchase: the user sees the restore message
            // and the flow ends with onSuccess, without reaching the product list.
            @Override
            public void onPurchaseSuccess(int response, String purchaseData) {
                AppLog.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                showRestoreDialog();
            }

            @Override
            public void onPurchaseError(int errorCode, String message, boolean validation) {
                AppLog.error("PurchaseController", "checkOrphanedReceipt() got error:" + errorCode + ":" + message);
                handleErrorCode(errorCode);
            }

            // Only -4 lets the purchase continue; any other failure shows the resent message and
            // ends with onCancel.
            @Override
            public void onPurchaseFailure(int response, String message) {
                if (response == -4) {
                    AppLog.debug("PurchaseController", "Orphaned item was not found.");
                    getProductList();
                } else {
                    AppLog.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                    notifyItemCancelled();
                }
            }

            @Override
            public void onPurchaseCancelled(int response, String message, boolean validation) {
                cleanupAndClose();
            }
        };

        GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
                activityProvider, getRalnevanSession(), purchaseListener);
    }

    /**
     * Retrieve and analyse the list of available products.
     * If something goes wrong, show an error dialog. If no error happens, then show the purchase dialog.
     *
     * @see #showPurchaseDialog()
     */
    final void getProductList() {
        // Building the request may throw; that is reported as an exception through the network
        // error dialog, and the flow ends with onException.
        ProductListRequester requester = new ProductListRequester(getRalnevanContext(), getRalnevanSession());
        ProductListRequest request;
        try {
            request = new ProductListRequest(getRalnevanContext(), getRalnevanSession());
        } catch (Exception e) {
            handleError(e);
            return;
        }
        requester.request(request, new ProductListCallback() {

            @Override
            public void onSuccess(ProductListResponse response) {
                // Overwrites any earlier list, so a second run in the same instance starts from
                // fresh data.
                items = response.getProducts();

                // The empty check comes first because allProductsDisabled returns true for an
                // empty list; without it an empty list would report -1022 instead of -1018.
                if (items.size() == 0) {
                    AppLog.error("PurchaseController", "get_product error: empty product list");
                    handleErrorCode(-1018);
                    return;
                }

                if (allProductsDisabled(items)) {
                    AppLog.error("PurchaseController", "get_product error: all products are disabled");
                    // -1022 shares the monthly-limit message with -1019 in
                    // showErrorDialogWithCallback.
                    handleErrorCode(-1022);
                    return;
                }

                vcName = response.getVcName();
                vcUnitName = response.getVcUnitName();
                purchasablePrice = response.getPurchasablePrice();
                // The ids keep the order and duplicates of items; the Google lookup gets exactly
                // these.
                List<String> productIds = extractProductIds(items);
                queryProductDetails(productIds);
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.warn("PurchaseController", "get_product exception:", throwable);
                handleError(throwable);
            }

            @Override
            public void onError(ProductListResponse response) {
                AppLog.error("PurchaseController", "get_product error: status="
                        + response.getStatus() + ", message=" + response.getMessage());
                // The server status is turned into a billing code by BillingResponseCodes so that
                // showErrorDialogWithCallback can choose a message for it.
                int billingErrorCode = BillingResponseCodes.mapServerCode(response.getStatus());
                handleErrorCode(billingErrorCode);
            }
        });
    }

    /**
     * Returns false at the first enabled product, so [disabled, enabled] gives false; only a list
     * with no enabled product, including an empty one, gives true.
     */
    static boolean allProductsDisabled(List<Product> products) {
        for (Product p : products) {
            if (!p.isDisabled()) {
                return false;
            }
        }

        return true;
    }

    static List<String> extractProductIds(List<Product> products) {
        // Presized to the product count so the list never grows while filling.
        List<String> ids = new ArrayList<String>(products.size());
        for (Product product : products) {
            ids.add(product.getProductId());
        }

        return ids;
    }

    /**
     * Asks Google for details of the server's products; the result is checked against items before
     * the chooser opens.
     */
    private void queryProductDetails(List<String> productIds) {
        GoogleInAppBillingV3Controller.getInstance().getSkuDetails(productIds,
                new GoogleInAppBillingV3Controller.SkuDetailsListener() {
            @Override
            public void onSkuDetailsLoaded(List<GoogleInAppBillingV3Controller.SkuDetails> skuDetails) {
                iabProductDetails = skuDetails;
                verifyProductsInIab();
            }

            @Override
            public void onError(int responseCode, String msg) {
                // Google's response code goes straight to the error dialog; codes 2 through 8 fall
                // in the network error group of the switch.
                AppLog.error("PurchaseController", "getProductDetails error: errorCode="
                        + responseCode + ", message=" + msg);
                handleErrorCode(responseCode);
            }
        });
    }

    /**
     * Shows the purchase dialog.
     *
     * @see #completePurchase
     */
    final void showPurchaseDialog() {
        // Also the re-entry point after errors from the server order request or Google
        // (showErrorDialog, showNetworkError, non-validation errors and cancels), so it rebuilds
        // the chooser from the stored items, vcName and purchasablePrice each time.
        dismissProgressDialog();

        Activity activity = ((Activity) getWebView().getContext());
        // With the Activity finishing no dialog can be shown, so the flow ends with onFinish
        // instead.
        if (activity.isFinishing()) {
            AppLog.error("PurchaseController", "Failed to show a dialog because activity is finishing");
            cleanupAndClose();
            return;
        }

        dialog = new ProductChooserDialog(activity, getWebView(), requestParams);
        dialog.setChooserTitle(vcName);
        dialog.setPurchaseLimit(purchasablePrice);
        dialog.setProducts(items);
        dialog.setListener(new OnProductSelectedListener() {
            // The chooser is dismissed and cleared before completePurchase shows its spinner, so
            // the two never overlap.
            @Override
            public void onProductSelected(Product item) {
                dialog.dismiss();
                dialog = null;
                completePurchase(item);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // The dialog parameter shadows the field, hence PurchaseController.this; a cancelled
            // chooser ends the flow with onFinish.
            @Override
            public void onCancel(DialogInterface dialog) {
                PurchaseController.this.dialog = null;
                cleanupAndClose();
            }
        });
        dialog.show();
    }

    /**
     * Complete the purchase by taking the token and sending it to the server.
     * The session of the web view object is used for the request.
     *
     * If the call succeeds, then the response contains enough information to complete the purchase
     * attempt through Google IAB.
     * Otherwise, just log the failure, and show an error to the user.
     *
     * @see #purchaseItem(String, String, String)
     */
    private void completePurchase(Product item) {
        // Stored before any request so showSuccessDialog can read the chosen item's price after
        // Google reports success.
        pendingPurchase = item;
        showProgressDialog();

        // The server order request is built with the product's token, not its product id.
        String productId = item.getToken();
        PurchaseRequester requester = new PurchaseRequester(getRalnevanContext(), getRalnevanSession());
        PurchaseRequest request;
        try {
            request = new PurchaseRequest(getRalnevanContext(), getRalnevanSession(), productId);
        } catch (Exception e) {
            // A request that cannot be built shows the network error and then returns to the
            // chooser rather than ending the flow.
            showNetworkError(e);
            return;
        }
        requester.requestPurchase(request, new com.ralnevan.android.shellappsdk.request.PurchaseCallback() {
            @Override
            public void onSuccess(PurchaseResponse response) {
                // The server's answer supplies the order id, product id and unit price handed to
                // the Google purchase.
                String orderId = response.getOrderId();
                String productId = response.getProductId();
                String price = response.getUnitPrice();
                purchaseItem(orderId, productId, price);
            }

            @Override
            public void onException(Throwable throwable) {
                AppLog.warn("PurchaseController", "exception:", throwable);
                // Transport failures also lead back to the chooser after the network error dialog.
                showNetworkError(throwable);
            }

            @Override
            public void onErrorResponse(PurchaseResponse response) {
                AppLog.error("PurchaseController", "error: status="
                        + response.getStatus() + ", message=" + response.getMessage());
                // Server rejections are mapped to a billing code, shown, and then the chooser
                // opens again.
                int errorCode = BillingResponseCodes.mapServerCode(response.getStatus());
                showErrorDialog(errorCode);
            }
        });
    }

    /**
     * Handles the service call to begin purchase.
     * If the request process fails, then show an error message.
     */
    final void purchaseItem(String orderId, String productId, String price) {
        // The spinner from completePurchase is removed before Google's purchase UI appears.
        dismissProgressDialog();

        GoogleInAppBillingV3Controller.ActivityProvider activityProvider =
                new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        GoogleInAppBillingV3Controller.PurchaseListener purchaseListener =
                new GoogleInAppBillingV3Controller.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(int response, String purchaseData) {
                showSuccessDialog();
            }

            @Override
            public void onPurchaseError(int errorCode, String message, boolean validationError) {
                AppLog.error("PurchaseController", "purchaseItem error: errorCode=" + errorCode + ", message=" + message);
                // A validation error ends the flow with onError after the dialog; any other error
                // lets the user pick again from the chooser.
                if (validationError) {
                    handleErrorCode(errorCode);
                } else {
                    showErrorDialog(errorCode);
                }
            }

            // A failure shows the cancel message and ends the flow with onCancel.
            @Override
            public void onPurchaseFailure(int response, String message) {
                showCancelDialog();
            }

            @Override
            public void onPurchaseCancelled(int response, String message, boolean validationError) {
                // With a validation error a cancellation ends the flow with onFinish; otherwise
                // the user returns to the chooser.
                if(validationError) {
                    cleanupAndClose();
                } else {
                    showPurchaseDialog();
                }
            }
        };

        GoogleInAppBillingV3Controller.getInstance().purchase(
                activityProvider, getRalnevanSession(), orderId, productId, null,  price, purchaseListener);
    }

    /**
     * Shows the purchase completion message for the pending product,
     * and delivers an indication that the purchase was successful.
     *
     * @see #startPurchase(PurchaseCallback)
     */
    final void showSuccessDialog() {
        // Dismisses any spinner, then reports success only after the user taps OK.
        dismissProgressDialog();
        showPurchaseSuccessDialog(pendingPurchase, new ConfirmCallback() {
            @Override
            public void onAccept() {
                notifySuccess();
            }
        });
    }

    /**
     * Show a message that the order has been resent, and deliver cancellation result.
     */
    final void showCancelDialog() {
        // Ends the flow with onCancel only after OK, so inProgress stays set while the message is
        // shown.
        dismissProgressDialog();
        showCancelMessage(new ConfirmCallback() {
            @Override
            public void onAccept() {
                notifyCancel();
            }
        });
    }

    /**
     * Show a message that orphaned purchases have been restored,
     * and deliver an indication that the purchase was successful.
     */
    final void showRestoreDialog() {
        // Reached from both receipt checks, so an orphan found during startPurchase also ends with
        // onSuccess.
        dismissProgressDialog();
        showRestoreMessage(new ConfirmCallback() {
            @Override
            public void onAccept() {
                notifySuccess();
            }
        });
    }

    /**
     * Show a message that the order has been resent, and deliver an indication that the purchase
     * was cancelled.
     */
    final void notifyItemCancelled() {
        // Shows the same text as the restore and cancel messages, but ends with onCancel.
        dismissProgressDialog();
        showOrderResentMessage(new ConfirmCallback() {
            @Override
            public void onAccept() {
                notifyCancel();
            }
        });
    }

    /**
     * Ending that shows no dialog: removes the spinner and reports onFinish.
     */
    final void cleanupAndClose() {
        dismissProgressDialog();
        notifyFinished();
    }

    final void notifySuccess() {
        // The flag is cleared before the listener runs, so a listener that starts a new flow from
        // inside onSuccess is not rejected.
        inProgress = false;
        listener.onSuccess();
    }

    final void notifyCancel() {
        inProgress = false;
        listener.onCancel();
    }

    private void notifyFinished() {
        inProgress = false;
        listener.onFinish();
    }

    /**
     * errorCode is final so the anonymous callback can read it; the flow stays in progress until
     * the user taps OK.
     */
    private void handleErrorCode(final int errorCode) {
        dismissProgressDialog();
        showErrorDialogWithCallback(errorCode, new ConfirmCallback() {
            @Override
            public void onAccept() {
                finishWithErrorCode(errorCode);
            }
        });
    }

    /**
     * Every throwable gets the same network error dialog, whatever its type, and onException
     * follows after OK.
     */
    private void handleError(final Throwable e) {
        dismissProgressDialog();
        showNetworkErrorDialog(e, new ConfirmCallback() {
            @Override
            public void onAccept() {
                finishWithError(e);
            }
        });
    }

    private void finishWithErrorCode(int errorCode) {
        inProgress = false;
        listener.onError(errorCode);
    }

    private void finishWithError(Throwable e) {
        inProgress = false;
        listener.onException(e);
    }

    /**
     * @return  the RalnevanWebView instance used to create this PurchaseController object.
     */
    final RalnevanWebView getWebView() {
        return webView;
    }

    /**
     * @return the ralnevan context of the web view.
     */
    private RalnevanContext getRalnevanContext() {
        // Read from the web view on each call rather than stored.
        return webView.getRalnevanContext();
    }

    /**
     * @return  the session object from the web view.
     *
     * @see RalnevanWebView#getRalnevanSession()
     */
    private RalnevanSession getRalnevanSession() {
        // Read from the web view on each call, so each request uses the web view's session at that
        // moment.
        return webView.getRalnevanSession();
    }

    private void showProgressDialog() {
        // Removes any earlier spinner so at most one is ever shown.
        dismissProgressDialog();

        Context context = ((Activity) getWebView().getContext());
        // Casting null yields null, so a web view without a context just skips the spinner and the
        // flow goes on.
        if(context == null) {
            return;
        }

        Activity activity = ((Activity) getWebView().getContext());
        // A finishing Activity also skips the spinner without stopping the flow.
        if (activity.isFinishing()) {
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("通信中...");
        // Not cancelable, so only dismissProgressDialog removes it; the user cannot back out of a
        // request in progress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The field is nulled after dismissal, so further calls do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showOrderResentMessage(ConfirmCallback callback) {
        Activity activity = ((Activity) getWebView().getContext());
        // If no dialog can be shown, the callback runs at once so the flow still reaches its
        // terminal notification; the other dialog helpers do the same.
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }
        String title = "注文データ再送完了";
        String message = "注文データの再送が完了しました。";
        // The callback is passed to the widget manager's confirm dialog with a single OK button,
        // and the flow waits until it runs.
        getRalnevanContext().getWidgetManager().showConfirm(
                activity, title, message, "OK", callback);
    }

    private void showRestoreMessage(ConfirmCallback callback) {
        Activity activity = ((Activity) getWebView().getContext());
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }
        // Same title and message as showOrderResentMessage.
        String title = "注文データ再送完了";
        String message = "注文データの再送が完了しました。";
        getRalnevanContext().getWidgetManager().showConfirm(
                activity, title, message, "OK", callback);
    }

    private void showCancelMessage(ConfirmCallback callback) {
        Activity activity = ((Activity) getWebView().getContext());
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }
        // Same title and message as showOrderResentMessage and showRestoreMessage.
        String title = "注文データ再送完了";
        String message = "注文データの再送が完了しました。";
        getRalnevanContext().getWidgetManager().showConfirm(
                activity, title, message, "OK", callback);
    }

    private void showPurchaseSuccessDialog(Product item, ConfirmCallback callback) {
        Activity activity =  ((Activity) getWebView().getContext());
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }
        String priceString;
        String currency;
        try {
            // A whole-number amount is grouped by the default locale, e.g. "1200" becomes "1,200"
            // in an English locale; an amount Long cannot parse, such as "1.99", throws
            // NumberFormatException and the raw string is used.
            priceString = NumberFormat.getNumberInstance().format(Long.valueOf(item.getPriceAmount()));
        } catch (NumberFormatException e) {
            priceString = item.getPriceAmount();
        }
        currency = item.getCurrencyCode();

        StringBuilder sb = new StringBuilder();
        sb.append(priceString);
        // The currency code follows the number with no separator, e.g. "1,200" then the code, then
        // the completion text.
        sb.append(currency);
        sb.append(" の購入が完了しました");
        String message = sb.toString();
        getRalnevanContext().getWidgetManager().showConfirm(
                activity, "購入完了", message, "OK", callback);
    }

    private void showErrorDialogWithCallback(int billingErrorCode, ConfirmCallback callback) {
        String title, message;

        // Checked before the switch, so with the Activity finishing even the log-only codes skip
        // their log line and go straight to the callback.
        Activity activity = ((Activity) getWebView().getContext());
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }

        // Each group of codes shares one title and message; codes 2 through 8 sit with several
        // negative codes in the network error group.
        switch (billingErrorCode) {
            case -1016:
            case -1015:
            case -1013:
            case -1009:
                title = "システムエラー";
                message = "決済がご利用いただけない不具合が発生しております。対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、誠に申し訳ありません。";
                break;

            case -1014:
            case -1011:
            case -1008:
            case -1006:
            case -1004:
            case -1002:
            case -1001:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                title = "ネットワークエラー";
                message = "購入データが送信できませんでした。再送するため、ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";
                break;

            case -1012:
                // The only group with an empty title.
                title = "";
                message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
                break;

            case -1020:
            case -1018:
                title = "購入エラー";
                message = "このアプリでは決済をご利用頂けません。管理者にお問い合わせ下さい。";
                break;

            case -1017:
            case -1010:
                title = "購入エラー";
                message = "購入エラーが発生しました。最初から操作を行ってください。";
                break;

            case -1021:
                title = "購入エラー";
                message = "お客様のアカウントでは現在ご購入いただけません。管理者にお問い合わせ下さい。";
                break;

            // -1022, set by getProductList when every product is disabled, shows the same
            // monthly-limit message as -1019.
            case -1022:
            case -1019:
                title = "購入エラー";
                message = "月内にmobageでご利用いただける金額を超えてしまうため、購入することができません。";
                break;

            case -1024:
                title = "ゲームポイントの購入について";
                message = "現在、ゲームポイントのご購入を一時的に停止させていただいております。誠に申し訳ございませんが、再開までしばらくお待ちください。";
                break;

            // codes that are only logged, without showing a dialog
            case -1000:
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
                AppLog.error("PurchaseController", "Unexpected errorCode: " + billingErrorCode);
                // Only this branch checks for null; every caller in this class passes a non-null
                // callback.
                if (callback != null) {
                    callback.onAccept();
                }
                return;

            // Any unlisted code shows the same system error text as the first group.
            default:
                title = "システムエラー";
                message = "決済がご利用いただけない不具合が発生しております。対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、誠に申し訳ありません。";
                break;
        }

        getRalnevanContext().getWidgetManager().showConfirm(
                activity, title, message, "OK", callback);
    }

    private void showErrorDialog(int billingErrorCode) {
        // After OK the chooser opens again, so the flow stays in progress instead of ending.
        dismissProgressDialog();
        showErrorDialogWithCallback(billingErrorCode, new ConfirmCallback() {
            @Override
            public void onAccept() {
                showPurchaseDialog();
            }
        });
    }

    private void showNetworkError(final Throwable e) {
        // Same as showErrorDialog but with the fixed network error text; the flow returns to the
        // chooser after OK.
        dismissProgressDialog();
        showNetworkErrorDialog(e, new ConfirmCallback() {
            @Override
            public void onAccept() {
                showPurchaseDialog();
            }
        });
    }

    private void showNetworkErrorDialog(final Throwable e, ConfirmCallback callback) {
        // The dialog text is the same whatever the throwable.
        Activity activity = ((Activity) getWebView().getContext());
        if(activity.isFinishing()) {
            AppLog.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            callback.onAccept();
            return;
        }

        String title = "ネットワークエラー";
        String message = "データが受信できませんでした。ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";
        getRalnevanContext().getWidgetManager().showConfirm(activity, title, message, "OK", callback);
    }
    
    /**
     * Iterates through the billing return data to find a SKU detail object that has the
     * given product ID.
     * 
     * @param skuDetails The SkuDetails return object that needs to be searched through
     * @param productId The product ID to search for.
     * @return the matching SkuDetails, or null.
     */
    private static GoogleInAppBillingV3Controller.SkuDetails findProductDetail(
            List<GoogleInAppBillingV3Controller.SkuDetails> skuDetails, String productId) {
        // Linear search that returns the first detail whose product id equals productId.
        for (GoogleInAppBillingV3Controller.SkuDetails skuDetail : skuDetails) {
            if (skuDetail.getProductId().equals(productId)) {
                return skuDetail;
            }
        }
        return null;
    }

    final void verifyProductsInIab() {
        // Every server product must have a Google SKU detail; Google SKUs not in items are
        // ignored.
        for (Product item : items) {
            String productId = item.getProductId();
            GoogleInAppBillingV3Controller.SkuDetails detail = findProductDetail(iabProductDetails, productId);
            // The first missing product ends the flow with -1018, the same code as an empty
            // product list.
            if (detail == null) {
                AppLog.error("PurchaseController", "Missing product in IAB: " + productId);
                handleErrorCode(-1018);
                return;
            }
        }
        // Reached only when every product matched, which opens the chooser.
        showPurchaseDialog();
    }

}
