/*
 * Runs a checkout through either Braintree's Drop-in UI or Stripe's payment method picker. The
 * provider is chosen by whether config holds a "braintree" or a "stripe" object next to a
 * "payment" object, with Braintree checked first. create starts the provider UI and returns the
 * handler. The host activity must then pass its activity results to onActivityResult, which
 * reports the outcome to the provider's return_url through WebsiteConnector and finally to
 * callback. The completion paths clear config. Cancelled and failed flows report an empty error
 * string with null data, and JSON errors report their text.
 */
package app.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.dropin.utils.PaymentMethodType;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import app.resources.StringIds;
import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle payment activity for multiple payment options.
 */
public class PaymentHandler
{
	/**
	 * Full configuration from create; onActivityResult reads it again to pick the same provider
	 * branch.
	 */
	private JSONObject config;
	/**
	 * Payment intent secret received from the server during the Stripe key fetch, used later to
	 * confirm the payment.
	 */
	private String clientSecret;
	/**
	 * Set only in the Stripe branch of create.
	 */
	private Stripe stripe;
	/**
	 * Receives the single final outcome of the flow as an error string and response data.
	 */
	private WebsiteConnector.JsonCallback callback;
	private ComponentActivity activity;

	private PaymentHandler()
	{ }

	/**
	 * Create payment handler to start payment activity.
	 *
	 * @param config       Configuration as JSON.
	 * @param activity     Activity instance.
	 * @param navURLs      Not used.
	 * @param callback     Programmed response listener.
	 */
	@SuppressWarnings("unchecked")
	public static PaymentHandler create(JSONObject config, ComponentActivity activity, JSONObject navURLs,
			WebsiteConnector.JsonCallback callback)
	{
		PaymentHandler handler = new PaymentHandler();

		handler.activity = activity;
		handler.callback = callback;
		handler.config = config;

		try
		{
			JSONObject paymentConfig = null;

			// Without a "payment" object neither provider starts, and the handler is returned
			// without any callback.
			if(config.has("payment") && config.get("payment") instanceof JSONObject)
				paymentConfig = config.getJSONObject("payment");

			if(paymentConfig != null && config.has("braintree") &&
					config.get("braintree") instanceof JSONObject)
			{
				ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
				ThreeDSecureAdditionalInformation additionalInformation = new ThreeDSecureAdditionalInformation();
				DropInRequest dropInRequest = new DropInRequest();

				// Locale.ENGLISH fixes a dot as the decimal separator, so 12.5 becomes "12.50".
				threeDSecureRequest.amount(String.format(Locale.ENGLISH, "%.02f",
						JsonHelper.getFloat(paymentConfig, "amount")));

				additionalInformation.orderDescription(JsonHelper.getString(paymentConfig, "description"));

				threeDSecureRequest.additionalInformation(additionalInformation);

				dropInRequest.clientToken(JsonHelper.getString(config.getJSONObject("braintree"), "client_token"));
				dropInRequest.requestThreeDSecureVerification(true);
				dropInRequest.collectDeviceData(true);
				dropInRequest.requestThreeDSecureVerification(true);
				dropInRequest.threeDSecureRequest(threeDSecureRequest);

				// onActivityResult checks for this same request code to recognise the Drop-in
				// result.
				activity.startActivityForResult(dropInRequest.getIntent(activity), 34603);
			}
			else if(paymentConfig != null && config.has("stripe") &&
					config.get("stripe") instanceof JSONObject)
			{
				JSONObject stripeProperties = config.getJSONObject("stripe");

				// With account_id present, the connected account is passed to both
				// PaymentConfiguration and the Stripe client.
				if(stripeProperties.has("account_id"))
				{
					PaymentConfiguration.init(activity, JsonHelper.getString(stripeProperties, "public_key"),
							JsonHelper.getString(stripeProperties, "account_id"));
					handler.stripe = new Stripe(activity,
							PaymentConfiguration.getInstance(activity).getPublishableKey(),
							JsonHelper.getString(stripeProperties, "account_id"));
				}
				else
				{
					PaymentConfiguration.init(activity, JsonHelper.getString(stripeProperties, "public_key"));
					handler.stripe = new Stripe(activity,
							PaymentConfiguration.getInstance(activity).getPublishableKey());
				}

				// Stripe calls this key provider with an API version whenever it needs a customer
				// ephemeral key; the server at return_url is asked for it along with the session
				// and payment intent.
				CustomerSession.initCustomerSession(activity, (apiVersion, listener) ->
				{
					HashMap<String, String> requestParams = new HashMap<>();

					requestParams.put("session_id",
							JsonHelper.getString(stripeProperties, "session_id"));
					requestParams.put("payment_intent",
							JsonHelper.getString(stripeProperties, "payment_intent"));
					requestParams.put("ephemeral_key_av", apiVersion);

					WebsiteConnector.getInstance().requestJson(activity, WebsiteConnector.HttpMethod.GET,
							JsonHelper.getString(stripeProperties, "return_url"), requestParams,
							(requestError, responseData) -> activity.runOnUiThread(() ->
									{
										String errorMsg = requestError;
										JSONObject resultData;

										// Success needs no request error and a "result" object;
										// the client secret is stored before the picker opens so
										// that confirmPayment can use it.
										if(requestError == null && responseData.has("result"))
										{
											try
											{
												resultData = responseData.getJSONObject("result");
												handler.clientSecret = JsonHelper.getString(resultData, "client_secret");

												listener.onKeyUpdate(JsonHelper.getString(resultData, "ephemeral_key"));
												
												new PaymentMethodsActivityStarter(handler.activity).startForResult(
														new PaymentMethodsActivityStarter.Args.Builder()
																	.setPaymentConfiguration(
																			PaymentConfiguration.getInstance(handler.activity))
																	.setCanDeletePaymentMethods(true)
																	.setPaymentMethodTypes(Arrays.asList(PaymentMethod.Type.Card))
																	.build());
												
												// Skips the failure report below once the key has
												// been delivered.
												return;
											}
											catch(JSONException exc)
											{
												errorMsg = exc.toString();
											}
										}

										// Any request error, missing result, or JSON error is
										// reported to Stripe with status 0; the message is null if
										// only "result" was missing.
										listener.onKeyUpdateFailure(0, errorMsg);
									}));
				});
			}
		}
		catch(JSONException exc)
		{
			// JSON errors during setup go to the callback, and the handler is still returned.
			handler.callback.onJsonResult(exc.toString(), null);
		}

		return(handler);
	}

	/**
	 * Must receive the host activity's results. The provider branch is re-derived from config
	 * exactly as in create.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			JSONObject paymentConfig = null;

			if(config.has("payment") && config.get("payment") instanceof JSONObject)
				paymentConfig = config.getJSONObject("payment");

			if(paymentConfig != null && config.has("braintree") &&
					config.get("braintree") instanceof JSONObject)
			{
				// In the Braintree branch, results with other request codes are ignored.
				if(requestCode == 34603) 
				{
					if(resultCode == Activity.RESULT_OK)
					{
						// Fields read from the Drop-in result are sent to the server at the
						// braintree return_url.
						DropInResult result = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
						PaymentMethodNonce paymentMethodNonce =
								result != null ? result.getPaymentMethodNonce() : null;
						PaymentMethodType paymentMethodType =
								result != null ? result.getPaymentMethodType() : null;
						HashMap<String, String> requestParams = new HashMap<>();

						requestParams.put("deviceData", result != null ? result.getDeviceData() : null);
						requestParams.put("orderDescription",
								JsonHelper.getString(paymentConfig, "description"));
						requestParams.put("nonce",
								paymentMethodNonce != null ? paymentMethodNonce.getNonce() : null);
						requestParams.put("localizedDescription",
								paymentMethodNonce != null ? paymentMethodNonce.getDescription() : null);
						requestParams.put("nonceType",
								paymentMethodNonce != null ? paymentMethodNonce.getTypeLabel() : null);
						requestParams.put("type",
								paymentMethodType != null ? activity.getString(paymentMethodType.getLocalizedName()) : null);
						// The session id joins uid and nonce: uid "42" with nonce "abc" gives
						// "42-abc".
						requestParams.put("session_id",
								String.format(Locale.US, "%s-%s",
										JsonHelper.getString(paymentConfig, "uid"),
										paymentMethodNonce.getNonce()));

						WebsiteConnector.getInstance().executeRequest(activity, WebsiteConnector.HttpMethod.GET,
								JsonHelper.getString(config.getJSONObject("braintree"), "return_url"), requestParams,
								false, (error, responseData) -> finishWithResult(error, responseData));

						// Cleared as soon as the request is issued; finishWithResult clears it
						// again when the server answers.
						config = null;
					}
					else if(resultCode == Activity.RESULT_CANCELED)
					{
						HashMap<String, String> requestParams = new HashMap<>();

						// A cancel is reported with a "-0" suffix, for example "42-0", and
						// finishes with an empty error.
						requestParams.put("session_id", String.format(Locale.US, "%s-0",
								JsonHelper.getString(paymentConfig, "uid")));

						WebsiteConnector.getInstance().executeRequest(activity, WebsiteConnector.HttpMethod.GET,
								JsonHelper.getString(config.getJSONObject("braintree"), "return_url"), requestParams,
								false, (error, responseData) -> resetAndFinishCancelled(error, responseData));
					}
					else
					{
						// Any other result code reads Drop-in's error extra. An error is logged
						// and shown in a dialog whose OK button runs retryPayment; without an
						// error, retryPayment runs immediately. paymentData is a local copy so the
						// lambda can capture it.
						Exception error =
								(Exception)data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
						JSONObject paymentData = paymentConfig;
						DialogInterface.OnClickListener onClick = (dlg, which) ->
								retryPayment(paymentData, dlg, which);

						if(error != null)
						{
							Log.e(PaymentHandler.class.getName(),
									"Unable to process payment: " + error.toString(), error);
							new AlertDialog.Builder(activity).setTitle(StringIds.app_name)
									.setMessage(error.getLocalizedMessage())
									.setPositiveButton(StringIds.label_ok, onClick)
									.show();
						}
						else
							onClick.onClick(null, 0);
					}
				}
			}
			else if(paymentConfig != null && config.has("stripe") &&
					config.get("stripe") instanceof JSONObject)
			{
				JSONObject stripeConfig = config.getJSONObject("stripe");
				// These parameters are shared by the picker-failure report and the
				// confirmation-success report.
				HashMap<String, String> requestParams = new HashMap<>();

				requestParams.put("session_id", JsonHelper.getString(stripeConfig, "session_id"));
				requestParams.put("payment_intent",
						JsonHelper.getString(stripeConfig, "payment_intent"));

				// REQUEST_CODE is the result of the payment method picker. Any other code is handed
				// to Stripe as a payment confirmation result.
				if(requestCode == PaymentMethodsActivityStarter.REQUEST_CODE)
				{
					// A null intent or no chosen method counts as a failure, and the server is
					// told before resetAndFinishFailed runs.
					PaymentMethodsActivityStarter.Result result = data != null ?
							PaymentMethodsActivityStarter.Result.fromIntent(data) : null;
					PaymentMethod paymentMethod = result != null ? result.paymentMethod : null;

					// The confirmation result comes back through onActivityResult with a different
					// request code, which is handled by the else branch below.
					if(resultCode == Activity.RESULT_OK && paymentMethod != null)
						stripe.confirmPayment(activity,
								ConfirmPaymentIntentParams.createWithPaymentMethodId(
										paymentMethod.id, clientSecret,
										JsonHelper.getString(stripeConfig, "return_url")));
					else
						WebsiteConnector.getInstance().executeRequest(activity, WebsiteConnector.HttpMethod.GET,
								JsonHelper.getString(stripeConfig, "return_url"), requestParams, false,
								(error, responseData) -> resetAndFinishFailed(error, responseData));
				}
				else
				{
					// Stripe reads the confirmation result from the intent; onSuccess notifies the
					// server and forwards its response.
					this.stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>()
					{
						@Override
						public void onSuccess(@NonNull PaymentIntentResult result)
						{
							WebsiteConnector.getInstance().executeRequest(activity, WebsiteConnector.HttpMethod.GET,
									JsonHelper.getString(stripeConfig, "return_url"), requestParams, false,
									(error, responseData) -> finishWithResponse(error, responseData));
						}

						@Override
						public void onError(@NonNull Exception error)
						{
							// Pressing OK re-enters onActivityResult as a cancelled picker result.
							// That path reports to the server and finishes with an empty error.
							new AlertDialog.Builder(activity).setTitle(StringIds.app_name)
									.setMessage(error.toString())
									.setPositiveButton(StringIds.label_ok, (dlg, which) -> retry(dlg, which))
									.show();
						}

						private void retry(DialogInterface dlg, int which)
						{
							onActivityResult(PaymentMethodsActivityStarter.REQUEST_CODE, Activity.RESULT_CANCELED, null);
						}

						// Hands the callback a null error and the server response, without looking
						// at errorMsg.
						private void finishWithResponse(String errorMsg, JSONObject responseData)
						{
							config = null;

							callback.onJsonResult(null, responseData);
						}
					});
				}
			}
		}
		catch(JSONException exc)
		{
			// JSON errors on any path are passed to the callback as text with null data.
			callback.onJsonResult(exc.toString(), null);
		}
	}

	/**
	 * The config parameter is the payment object and supplies uid. The return_url comes from the
	 * field's "braintree" object. The server is sent uid with a "-0" suffix, and resetAndFinish
	 * then ends the flow.
	 */
	private void retryPayment(JSONObject config, DialogInterface dlg, int which)
	{
		try
		{
			HashMap<String, String> requestParams = new HashMap<>();

			requestParams.put("session_id", String.format(Locale.US, "%s-0",
					JsonHelper.getString(config, "uid")));

			WebsiteConnector.getInstance().executeRequest(activity, WebsiteConnector.HttpMethod.GET,
					JsonHelper.getString(this.config.getJSONObject("braintree"), "return_url"), requestParams,
					false, (error, responseData) -> resetAndFinish(error, responseData));
		}
		catch(JSONException exc)
		{
			callback.onJsonResult(exc.toString(), null);
		}
	}

	/**
	 * resetAndFinish, resetAndFinishCancelled and resetAndFinishFailed share one body: each clears
	 * config and reports an empty error with null data, whatever the server answered.
	 */
	private void resetAndFinish(String errorMsg, JSONObject responseData)
	{
		config = null;

		callback.onJsonResult("", null);
	}

	private void resetAndFinishCancelled(String errorMsg, JSONObject responseData)
	{
		config = null;

		callback.onJsonResult("", null);
	}

	/**
	 * Forwards the server's error and data to the callback unchanged, after clearing config.
	 */
	private void finishWithResult(String error, JSONObject data)
	{
		config = null;

		callback.onJsonResult(error, data);
	}

	private void resetAndFinishFailed(String errorMsg, JSONObject responseData)
	{
		config = null;

		callback.onJsonResult("", null);
	}
}
