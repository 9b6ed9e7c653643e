/*
 * Collects card details with Stripe's CardInputWidget and creates a Stripe PaymentMethod from
 * them. It then attaches that payment method to the driver's Stripe customer with a direct form
 * POST to the Stripe API, using a key taken from the app constants. On success it saves the
 * payment method id on the driver's profile through the app server. The isAddingPaymentMethod flag
 * keeps a second Stripe operation from starting while one is pending and is reset in the
 * callbacks; isUpdateProfile does the same for the profile update. A second path through addCard,
 * onActivityResult, PaymentResultCallback and displayAlert confirms a PaymentIntent and, once it
 * succeeds, creates and attaches a payment method the same way.
 */
package com.driver.hire_me.modules.stripeModule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.ServerApiCall;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPaymentMethodActivity extends BaseCompatActivity {

    private static final String TAG = "AddPaymentMethodActivity";
    private CardInputWidget cardInputWidget;
    private BTextView btnAdd;
    private Stripe stripe;
    /**
     * Card parameters read on the last Continue tap; addCard and displayAlert reuse them, so both
     * need a tap with valid card input first.
     */
    private PaymentMethodCreateParams params;
    /**
     * Set before each Stripe or attach call and cleared in its callbacks; while true, taps and
     * addCard return at once.
     */
    private boolean isAddingPaymentMethod = false;
    /**
     * Guards updateProfile against a second overlapping profile request and is cleared in its
     * listener.
     */
    private boolean isUpdateProfile;
    private Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method);
        controller = (Controller) getApplication();

        TextView title = findViewById(R.id.title);
        title.setText(Localizer.getLocalizerString("k_r35_s1_add_payment_method"));
        TextView btnAddText = findViewById(R.id.btnAdd);
        btnAddText.setText(Localizer.getLocalizerString("k_r35_s1_continue"));

        cardInputWidget = findViewById(R.id.cardInputWidget);
        btnAdd = findViewById(R.id.btnAdd);

        // Builds the Stripe client from the publishable key held by PaymentConfiguration, so that
        // configuration must already be set up before this screen opens.
        stripe = new Stripe(getApplicationContext(), PaymentConfiguration.getInstance(this).getPublishableKey());


        btnAdd.setOnClickListener(view -> {
            // The widget returns null when the card input is incomplete or invalid, and then the
            // tap does nothing.
            params = cardInputWidget.getPaymentMethodCreateParams();

            if (params != null) {

                // The flag is checked after params are read, so a tap during a pending call
                // updates params but starts nothing new.
                if (isAddingPaymentMethod) {
                    return;
                }
                isAddingPaymentMethod = true;
                showProgressBar();
                stripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>() {
                            @Override
                            public void onSuccess(@NonNull PaymentMethod paymentMethod) {
                                isAddingPaymentMethod = false;
                                hideProgressBar();
                                Log.d(TAG, "onSuccess: " + paymentMethod);

                                // Only the id of the created payment method is used; it is passed
                                // on to be attached to the driver's customer.
                                if (paymentMethod != null && paymentMethod.id != null) {
                                    attachPaymentMethodToCustomer(paymentMethod.id);
                                }
                            }

                            @Override
                            public void onError(@NonNull Exception e) {
                                isAddingPaymentMethod = false;
                                hideProgressBar();
                                Log.e(TAG, "onError: " + e.getMessage(), e);
                                // The error dialog keeps the activity open so the card can be
                                // corrected and tried again.
                                showMessage(e.getMessage(), Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
                            }

                        }
                );
            }
        });

        findViewById(R.id.recancel).setOnClickListener(view -> {
            onBackPressed();
        });

        // A value of "0" for is_stripe_live marks test mode, in which the labelled test-card hint
        // block is made visible.
        if (controller.getConstantsValueForKey("is_stripe_live").equalsIgnoreCase("0")){
            BTextView tvTestCardTitle = findViewById(R.id.tvTestCardTitle);
            View layoutTestCard = findViewById(R.id.layoutTestCard);
            BTextView tvTestCardLabel = findViewById(R.id.tvTestCardLabel);
            BTextView tvExpiryLabel = findViewById(R.id.tvExpiryLabel);
            BTextView tvCVVLabel = findViewById(R.id.tvCVVLabel);
            BTextView tvPincodeLabel = findViewById(R.id.tvPincodeLabel);

            tvTestCardTitle.setVisibility(View.VISIBLE);
            layoutTestCard.setVisibility(View.VISIBLE);

            tvTestCardTitle.setText(Localizer.getLocalizerString("k_s12_test_crd_dts"));
            tvTestCardLabel.setText(Localizer.getLocalizerString("k_s12_test_crd_cnum"));
            tvExpiryLabel.setText(Localizer.getLocalizerString("k_s12_test_crd_expry"));
            tvCVVLabel.setText(Localizer.getLocalizerString("k_s12_test_crd_cvv"));
            tvPincodeLabel.setText(Localizer.getLocalizerString("k_s12_test_crd_pin"));
        }

    }

    /**
     * POSTs to Stripe's attach endpoint for the given payment method id, with the driver's Stripe
     * customer id as the form parameter. A JSON reply leads to updateProfile and a success dialog
     * that closes the activity. An HTTP error shows the raw response body, and no response at all
     * shows the internet error.
     */
    private void attachPaymentMethodToCustomer(String paymentMethodId) {
        isAddingPaymentMethod = true;
        showProgressBar();

        StringRequest postRequest = new StringRequest(Request.Method.POST,
                String.format("https://api.stripe.com/v1/payment_methods/%s/attach", paymentMethodId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressBar();
                        isAddingPaymentMethod = false;
                        Log.d(TAG, "attachPaymentMethodToCustomer: onResponse: " + response);
                        try {
                            // only checks that the response is valid JSON
                            new JSONObject(response);
                            // updateProfile runs asynchronously, so the success dialog appears at
                            // once and tapping OK can finish the activity before the profile
                            // update returns.
                            updateProfile(paymentMethodId);
                            showMessage(Localizer.getLocalizerString("k_r35_s1_payment_method_added_success"), Localizer.getLocalizerString("k_r35_s1_payment_successful"), true);

                        } catch (JSONException e) {
                            // A reply that is not JSON is only logged: no dialog appears and the
                            // profile is not updated.
                            Log.e(TAG, "attachPaymentMethodToCustomer: onResponse: " + e.getMessage(), e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isAddingPaymentMethod = false;
                        hideProgressBar();
                        Log.d(TAG, "attachPaymentMethodToCustomer: onErrorResponse: " + error);
                        // networkResponse is null when no HTTP reply arrived, such as a lost
                        // connection or timeout, which is reported as an internet error.
                        if (error != null && error.networkResponse != null) {
                            try {
                                Log.d(TAG, "attachPaymentMethodToCustomer: onErrorResponse:data: " + new String(error.networkResponse.data));
                                // The raw error body from Stripe, usually its JSON error object,
                                // is shown as the dialog message.
                                showMessage(new String(error.networkResponse.data), Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
                            } catch (Exception e) {
                                Log.e(TAG, "onErrorResponse: " + e.getMessage(), e);
                                showMessage(Localizer.getLocalizerString("k_r35_s1_payment_failed")+Localizer.getLocalizerString("k_r9_s6_plz_try_again")+"\n"+e.getMessage(), Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
                            }
                        } else {
                            showMessage(Localizer.getLocalizerString("k_28_s2_internet_error"), Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
                        }
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("customer", controller.getDriverStripeCusId());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Stripe basic auth takes the key as the username with an empty password, hence
                // the trailing colon. The key is looked up in the constants under the name getSKey
                // returns. NO_WRAP keeps the encoded header on one line.
                String auth = controller.getConstantsValueForKeyEmpty(controller.getSKey()) + ":";
                String mAuthHeader = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Basic " + mAuthHeader);
                return params;
            }
        };

        WebServiceUtil.excuteRequest(this, postRequest);
    }

    /**
     * Sends the new pay_method to the app server's driver profile endpoint. The local driver
     * object gets the new method before the call and is saved through setLoggedDriver only when
     * the call succeeds with a non-null result. With no logged driver, or an update already
     * pending, nothing happens.
     */
    private void updateProfile(String paymentMethodId) {
        final Driver driver = controller.getLoggedDriver();
        if (!isUpdateProfile && driver != null) {
            isUpdateProfile = true;
            showProgressBar();
            Map<String, String> params = new HashMap<>();
            params.put("pay_method", paymentMethodId);
            driver.setPay_method(paymentMethodId);
            showProgressBar();
            ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                    isUpdateProfile = false;
                    hideProgressBar();
                    if (isSuccess) {
                        if (object != null) {
                            controller.setLoggedDriver(driver);
                        } else {
                            Toast.makeText(getApplication(), Localizer.getLocalizerString("k_38_s4_internet_connection_failed"), Toast.LENGTH_LONG).show();
                        }
                    } else if (error == null) {
                        Toast.makeText(AddPaymentMethodActivity.this, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    /**
     * Non-cancellable dialog that is closed only with OK; passing finish as true also closes the
     * activity at that point.
     */
    private void showMessage(String message, String title, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddPaymentMethodActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(Localizer.getLocalizerString("k_r8_s8_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finish) {
                    finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Confirms the PaymentIntent named by the client secret with the stored card params. Stripe
     * may open an authentication screen whose result comes back through onActivityResult. The flag
     * stays set until PaymentResultCallback resets it.
     */
    private void addCard(String paymentIntentClientSecret) {
        if (isAddingPaymentMethod) {
            return;
        }
        if (params != null) {
            isAddingPaymentMethod = true;
            showProgressBar();
            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
            stripe.confirmPayment(this, confirmParams);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stripe checks the request code and hands only its own payment confirmation results to
        // PaymentResultCallback.
        stripe.onPaymentResult(requestCode, data,
                new PaymentResultCallback(this));
    }

    /**
     * With createNew true it repeats the button flow: it creates a payment method from params and
     * attaches it, and errors are only logged. With createNew false it shows message as a short
     * toast, and title is not shown.
     */
    private void displayAlert(
            @NonNull String title,
            @Nullable String message,
            boolean createNew
    ) {
        Log.d(TAG, "displayAlert: " + message);
        if (createNew) {
            if (isAddingPaymentMethod) {
                return;
            }
            if (params != null) {
                isAddingPaymentMethod = true;
                showProgressBar();
                stripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>() {
                            @Override
                            public void onSuccess(@NonNull PaymentMethod paymentMethod) {
                                isAddingPaymentMethod = false;
                                hideProgressBar();
                                Log.d(TAG, "onSuccess: " + paymentMethod);

                                if (paymentMethod != null && paymentMethod.id != null) {
                                    attachPaymentMethodToCustomer(paymentMethod.id);
                                }
                            }

                            @Override
                            public void onError(@NonNull Exception e) {
                                isAddingPaymentMethod = false;
                                hideProgressBar();
                                Log.e(TAG, "onError: " + e.getMessage(), e);

                            }

                        }
                );
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clears the outer activity's busy state first, then uses the weak reference to reach the
     * activity. A Succeeded status goes to displayAlert with createNew true, and
     * RequiresPaymentMethod shows the last error as a toast. Other statuses do nothing further.
     */
    private final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<AddPaymentMethodActivity> activityRef;

        PaymentResultCallback(@NonNull AddPaymentMethodActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            isAddingPaymentMethod = false;
            hideProgressBar();
            final AddPaymentMethodActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            final PaymentIntent paymentIntent = result.getIntent();
            final StripeIntent.Status status = paymentIntent.getStatus();
            if (status == StripeIntent.Status.Succeeded) {
                final Gson gson = new GsonBuilder()
                        .setPrettyPrinting()
                        .create();
                activity.displayAlert(
                        "Payment completed",

                        gson.toJson(paymentIntent),
                        true
                );
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                activity.displayAlert(
                        "Payment failed",
                        Objects.requireNonNull(paymentIntent.getLastPaymentError()).getMessage(),
                        false
                );
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            isAddingPaymentMethod = false;
            hideProgressBar();
            final AddPaymentMethodActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // createNew is false, so the exception text appears only as a toast.
            activity.displayAlert("Error", e.toString(), false);
        }
    }
}
