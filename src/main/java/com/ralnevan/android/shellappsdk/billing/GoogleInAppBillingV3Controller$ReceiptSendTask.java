package com.ralnevan.android.shellappsdk.billing;

import static com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller.API_VERSION;
import static com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller.BILLING_RESPONSE_RESULT_OK;
import static com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller.logTag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.BillingTracker;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController$ConfirmButtonsCallback;

import java.io.IOException;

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

	/** Define task for sending a receipt to a server-side. */
	public class GoogleInAppBillingV3Controller$ReceiptSendTask extends AsyncTask<GoogleInAppBillingV3Controller$Purchase, Integer, GoogleInAppBillingV3Controller$SendResult> {

		/**
		 * activity records which activity hosts the dialog, so onProgressUpdate can detect when
		 * the visible activity changes.
		 */
		private ProgressDialog progressDialog;
		private Activity activity;
		/**
		 * Set in doInBackground and read later in onPostExecute and by the retry dialog.
		 */
		GoogleInAppBillingV3Controller$Purchase receipt;

		final GoogleInAppBillingV3Controller controller;
		
		public GoogleInAppBillingV3Controller$ReceiptSendTask(GoogleInAppBillingV3Controller controller) {
			this.controller = controller;
		}
		
		@Override
		protected void onPreExecute() {
			AppLog.debug(logTag, "sending purchase data...");
			BillingTracker.track(controller.mbgaOrderId, "06:sendIABReceipt");
			showProgressDialog();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Recreates the spinner when the current activity differs from its host, for example
			// after a rotation. The values 0 to 90 are only markers.
			AppLog.verbose(logTag, "PurchaseTask progress:" + progress[0]);
			if (controller.getCurrentActivity() != activity) {
				showProgressDialog();
			}
		}

		@Override
		protected GoogleInAppBillingV3Controller$SendResult doInBackground(GoogleInAppBillingV3Controller$Purchase... receipts) {
			receipt = receipts[0];
			publishProgress(0);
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
				httpResponse = sendHttpRequest(postBody);
				BillingTracker.track(controller.mbgaOrderId, "06-2:sendIABReceiptDone");
				publishProgress(50);
				// A null response or any status other than 200 returns -1008, which offers a
				// retry.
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
						return GoogleInAppBillingV3Controller$SendResult.create(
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
						return GoogleInAppBillingV3Controller$SendResult.create(
								-1008,
								"Response json error");
					}
					// A missing status reads as 500 and falls to the default branch.
					int status = body.optInt("status",
							500);
					GoogleInAppBillingV3Controller$SendResult result = null;
					// Status 0 and 200 consume the item. 103 and 104 also consume it, so the
					// rejected receipt is never resent. 100 leaves it owned, so a later orphan
					// check finds it again.
					switch (status) {
					case 0:
						AppLog.info(logTag,
								"This purchase data was processed successfully.");
						BillingTracker.track(controller.mbgaOrderId, "06-8:sendIABReceiptSuccess");
						controller.onReceiptSent();
						publishProgress(70);
						// If consumption fails the code is 0 instead of -1. Both count as success,
						// but the item stays owned and a later resend should get status 200.
						boolean consumeError = !consumeWithRetry(receipt);
						if (!consumeError) {
							BillingTracker.track(controller.mbgaOrderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status));
							result = GoogleInAppBillingV3Controller$SendResult.create(
									-1,
									"Complete success.");
						} else {
							BillingTracker.track(controller.mbgaOrderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status));
							result = GoogleInAppBillingV3Controller$SendResult.create(
									0,
									"Success.");
						}
						publishProgress(90);
						break;
					case 200:
						AppLog.info(logTag,
								"This purchase data was already processed.");
						BillingTracker.track(controller.mbgaOrderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status));
						publishProgress(70);
						boolean consumeError2 = !consumeWithRetry(receipt);
						if (!consumeError2) {
							BillingTracker.track(controller.mbgaOrderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status));
							result = GoogleInAppBillingV3Controller$SendResult
									.create(
											-3,
											"Complete success(Already processed).");
						} else {
							BillingTracker.track(controller.mbgaOrderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status));
							result = GoogleInAppBillingV3Controller$SendResult
									.create(
											-2,
											"Success(Already processed).");
						}
						publishProgress(90);
						break;
					case 103:
						AppLog
								.error(
										logTag,
										"This purchase signature was invalid("
												+ status + "):"
												+ receipt.signedData);
						BillingTracker.track(controller.mbgaOrderId, "06-12:sendIABReceiptFailed", String.valueOf(status));
						AppLog.error(logTag, "Illegal data was removed.");

						// The consumption result is ignored; the code is -1010 either way.
						consumeWithRetry(receipt);
						result = GoogleInAppBillingV3Controller$SendResult
								.create(
										-1010,
										"Signature error");

						break;
					case 100:
						AppLog.error(logTag, "This purchase request was failed("
								+ status + "):" + receipt.signedData);
						BillingTracker.track(controller.mbgaOrderId, "06-11:sendIABReceiptFailed", String.valueOf(status));
						result = GoogleInAppBillingV3Controller$SendResult.create(
								-1009,
								"Internal server error");

						break;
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
						result = GoogleInAppBillingV3Controller$SendResult
								.create(
										BillingResponseCodes
												.mapServerCode(status),
										"Invalid JWT sign");
						break;
					default:
						AppLog.error(logTag, "Unknown purchase api response("
								+ status + "):" + body.toString());
						BillingTracker.track(controller.mbgaOrderId, "06-16:sendIABReceiptFailed", String.valueOf(status));
						result = GoogleInAppBillingV3Controller$SendResult.create(
								BillingResponseCodes.mapServerCode(status),
								"Server error");
						break;
					}
					return result;
				} else {
					if (httpResponse == null) {
						AppLog.error(logTag, "sendPurchseRequest network error: no response");
						return GoogleInAppBillingV3Controller$SendResult
								.create(-1008,
										"Bad response on sendPurchaseRequest()");
					}
					StringBuffer sb = new StringBuffer();
					for (Header header : httpResponse.getAllHeaders()) {
						sb.append(header.getName() + ":" + header.getValue()
								+ "\n");
					}
					AppLog.error(logTag, "sendPurchseRequest network error:\n"
							+ httpResponse.getStatusLine() + "\n" + sb);
					BillingTracker.track(controller.mbgaOrderId, "06-5:sendIABReceiptFailed", httpResponse.getStatusLine().getReasonPhrase());
					GoogleInAppBillingV3Controller$SendResult result = GoogleInAppBillingV3Controller$SendResult
							.create(-1008,
									"Bad response on sendPurchaseRequest()");
					return result;
				}
			} catch (ClientProtocolException e) {
				AppLog.warn(logTag, "doSendRequest error", e);
				BillingTracker.track(controller.mbgaOrderId, "06-3:sendIABReceiptFailed");
				GoogleInAppBillingV3Controller$SendResult result = GoogleInAppBillingV3Controller$SendResult.create(
						-1008,
						"Network error on doSendRequest()");
				return result;
			} catch (java.io.IOException e) {
				AppLog.warn(logTag, "doSendRequest error", e);
				BillingTracker.track(controller.mbgaOrderId, "06-4:sendIABReceiptFailed");
				GoogleInAppBillingV3Controller$SendResult result = GoogleInAppBillingV3Controller$SendResult
						.create(-1008,
								"Network error on doSendRequest()");
				return result;
			}
		}

		/**
		 * Builds a new client for each send, with 10 * 1000 = 10000 ms connect and read timeouts.
		 * A null endpoint returns null, which the caller treats as -1008.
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

			String endpoint = controller.session.getStore().getIapApiEndpoint();
			if (endpoint == null) {
				AppLog.error(logTag, "Failed to get IAP API endpoint URL");
				return null;
			}
			AppLog.debug(logTag, "IAB API URL is " + endpoint);
			Uri uri = Uri.parse(endpoint);
			// Only the path goes into the request line, so any query string in the endpoint is
			// dropped. When the URL has no port, getPort() is -1 and the scheme default of 80 or
			// 443 applies.
			HttpPost unvalidatedPostMethod = new HttpPost(uri.getPath());
			// The body is the signed token from buildRequestBody, not plain JSON.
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

		private void prepareRequest(HttpHost host, DefaultHttpClient client,
				HttpPost request) {
			// hook for adjusting the request before it is sent; does nothing.
		}

		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				activity = null;
			}
		}

		/**
		 * Always dismisses the old dialog first. If no live activity exists, no dialog is shown.
		 * The dialog cannot be cancelled, so it stays up until onPostExecute.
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

		/**
		 * With MAX_RETRY at 1, consumePurchase is tried once. After one failure this returns
		 * false.
		 */
		private boolean consumeWithRetry(GoogleInAppBillingV3Controller$Purchase purchase) {
			final int MAX_RETRY = 1;
			int trial = 0;
			boolean consumed = false;
			while (trial < MAX_RETRY && !consumed) {
				try {
					consumePurchase(purchase);
					consumed = true;
				} catch (GoogleInAppBillingV3Controller$IabException e) {
					AppLog.warn(logTag, trial + ": " + e.message, e);
					++trial;
				}
			}
			return consumed;
		}

		@Override
		protected void onPostExecute(GoogleInAppBillingV3Controller$SendResult resposeCode) {
			// endCoinPurchase must come before the retry dialog or the listener, because both may
			// start a new coin sequence.
			dismissProgressDialog();
			controller.endCoinPurchase();
			if (resposeCode.responseCode == -1008) {
				showRetryDialog(receipt, resposeCode);
			} else {
				controller.onPurchaseFinished(resposeCode.responseCode,
						resposeCode.message, receipt);
			}
		}

		/**
		 * Without a live activity, -1008 goes to the listener along with the receipt. Being an
		 * unlisted code, it reaches onPurchaseError with canReceiptBeConsumed true.
		 */
		private void showRetryDialog(final GoogleInAppBillingV3Controller$Purchase purchaseData,
				final GoogleInAppBillingV3Controller$SendResult sendResult) {
			BillingTracker.track(controller.mbgaOrderId, "08:invokeIABSendReceiptRetry");
			final String title = controller.localize("ネットワークエラー");
			final String message = controller.localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
			final String positive = controller.localize("再試行");
			final String negative = controller.localize("キャンセル");

			final Activity currentActivity = controller.getCurrentActivity();
			if (currentActivity == null || currentActivity.isFinishing()) {
				AppLog.warn(logTag,
						"could not show retry-confirmation-dialog.");
				controller.onPurchaseFinished(sendResult.responseCode, sendResult.message, purchaseData);
			} else {
				controller.dialogHelper.showTwoButtonConfirm(currentActivity, title, message,
						positive, negative,
						new ConfirmDialogController$ConfirmButtonsCallback() {

							public void onPositive() {
								AppLog.debug(logTag,
										"re-launching coin purchase flow.");
								BillingTracker.track(controller.mbgaOrderId, "08-1:invokeIABSendReceiptRetryGo");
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
		private void consumePurchase(GoogleInAppBillingV3Controller$Purchase purchase) throws GoogleInAppBillingV3Controller$IabException {
			// Runs on the background thread. A nonzero billing response throws with that code, and
			// a RemoteException throws -1001.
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
					throw new GoogleInAppBillingV3Controller$IabException(controller, response, "Error consuming "
							+ purchaseInfo);
				}
				AppLog.debug(logTag, "Successfully consumed " + purchaseInfo);
				BillingTracker.track(controller.mbgaOrderId, "07-1:invokeIABConsumingSuccess");
			} catch (RemoteException e) {
				AppLog.warn(logTag, "Remote error on consuming "
						+ purchaseInfo, e);
				BillingTracker.track(controller.mbgaOrderId, "07-3:invokeIABConsumingFailed", e.getMessage());
				throw new GoogleInAppBillingV3Controller$IabException(controller, -1001,
						"Remote exception while consuming.");
			}
		}

		/** Builds the signed request body for the receipt. */
		private String buildRequestBody(GoogleInAppBillingV3Controller$Purchase receipt) {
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
			String requestBody = ShellUtils.createSignedRequestToken(
					controller.ralnevanContext, controller.session, json);
			return requestBody;
		}

	}
