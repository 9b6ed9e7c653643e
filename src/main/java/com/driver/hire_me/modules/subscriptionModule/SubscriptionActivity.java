/*
 * Shows the logged-in driver's subscription status and lets the driver renew a plan by card or by
 * Flutterwave, optionally taking part of the fare from the wallet balance. On creation the screen
 * fills in the driver id, wallet option and legal links, then shows the status from the cached
 * category and refreshes the categories from the server. A renewal is started through the public
 * payment methods, which record the fare, category and plan data in fields. A card payment is
 * confirmed directly against Stripe, and any successful payment is reported to the subscription
 * endpoint and then recorded as a transaction. After that the driver profile is reloaded so the
 * wallet display matches the new balance.
 */
package com.driver.hire_me.modules.subscriptionModule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.legalModule.WebPageActivity;
import com.driver.hire_me.modules.stripeModule.PaymentMethodsActivity;
import com.driver.hire_me.modules.stripeModule.paymentResponse.PaymentResponse;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.MyClickableSpan;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment steps share state through fields, so upgradeWebServices and addTransaction read the
 * fare, plan and wallet split that an earlier payment call stored.
 */
public class SubscriptionActivity extends BaseCompatActivity {
    private static final String TAG = "SubscriptionActivity";
    private TextInputLayout tilCustomerId, tilSubscription;
    private MaterialCheckBox cbAdjustWallet;
    /**
     * Request code used to launch PaymentMethodsActivity, so that onActivityResult can tell its
     * result apart from the Flutterwave result.
     */
    private static final int GET_PAYMENT_METHOD_REQUEST_CODE = 351;
    /**
     * Mirrors the wallet checkbox and is updated by its listener; it decides whether the wallet
     * balance is deducted before the remaining fare is charged.
     */
    private boolean adjustWalletAmount = false;
    private TextView tvupgrade;
    private TextView tvmsg1;
    private TextView tvSubMsg;
    private Controller controller;
    private CategoryActors categoryActors;
    /**
     * Plan chosen for this renewal; upgradeWebServices and addTransaction read its days, amount
     * and description, so it must be set before either one runs.
     */
    private SubsCriptionDialog.PriceData priceDataObject;
    private boolean isWalletAdjusted = false;
    /**
     * newTotalFare is the part left to charge outside the wallet, and walletPaidAmount is the part
     * taken from the wallet; addTransaction sends both as the card and wallet split.
     */
    private double newTotalFare = 0.0, driverWalletAmount = 0.0, walletPaidAmount = 0.0;
    /**
     * Set while a Stripe request is in flight and cleared in both response listeners, so repeated
     * taps cannot send a second charge.
     */
    private boolean isPayingWithCard = false;
    /**
     * Full plan fare as passed to the payment entry points; payWithCard recomputes the wallet
     * split from this value on every attempt.
     */
    private double amount = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        controller = Controller.getInstance();
        ImageButton backBtn = findViewById(R.id.recancel);
        TextView tvTitle = findViewById(R.id.textView1);
        tvTitle.setText(Localizer.getLocalizerString("k_4_s10_subscription"));



        tilCustomerId = findViewById(R.id.tilCustomerId);
        tilSubscription = findViewById(R.id.tilSubscription);
        cbAdjustWallet = findViewById(R.id.cbAdjustWallet);
        // Runs before the checkbox listener is attached, so it also sets adjustWalletAmount itself
        // to match the unchecked box.
        setWalletDetails();
        tvupgrade = findViewById(R.id.tvupgrade);
        tvmsg1 = findViewById(R.id.tvmsg1);
        tvSubMsg = findViewById(R.id.tvSubMsg);


        tilCustomerId.setHint(Localizer.getLocalizerString("k_9_s11_driver_id"));
        tilSubscription.setHint(Localizer.getLocalizerString("k_4_s10_sub_status"));

        tvSubMsg.setText(HtmlCompat.fromHtml(Localizer.getLocalizerString("k_2_s4_subs_info_text"), HtmlCompat.FROM_HTML_MODE_LEGACY));
        tvSubMsg.setMovementMethod(LinkMovementMethod.getInstance());

        tvupgrade.setText(Localizer.getLocalizerString("k_4_s10_renew_now"));

        // Builds the agreement sentence from localized pieces; the terms and privacy strings must
        // appear in it exactly, because the spans are matched against that text.
        String msg = String.format("%s %s %s %s", getString(R.string.app_name), Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title"), Localizer.getLocalizerString("k_2_s4_and"), Localizer.getLocalizerString("k_2_s4_privacy"));


        // The order here must match clickableSpans below: the first match gets the terms span and
        // the second gets the privacy span.
        String[] targetMatches = {Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title"),
                Localizer.getLocalizerString("k_2_s4_privacy")};

        MyClickableSpan[] clickableSpans = {
                new MyClickableSpan(true, false, getResources().getColor(R.color.theme)) {
                    @Override
                    public void onClick(View widget) {
                        // isClickable gates the click, so a span that is not clickable ignores
                        // taps.
                        if (isClickable())
                            showTermsConditions();
                    }
                },
                new MyClickableSpan(true, false, getResources().getColor(R.color.theme)) {
                    @Override
                    public void onClick(View widget) {
                        if (isClickable())
                            showPrivacyPolicy();
                    }
                }
        };

        Utils.customTextView(tvmsg1, msg, targetMatches, clickableSpans);

        // Reads the driver's category from the cached list so the status shows at once, before
        // getCarCategoryApi returns fresher data.
        categoryActors = controller.getCategoryById(controller.getLoggedDriver().getCategory_id());
        setDataOnUi(categoryActors);

        tvupgrade.setOnClickListener(new renewSubscription());
        // Reads the current checkbox state before listening, so adjustWalletAmount is correct even
        // if the box is never toggled.
        adjustWalletAmount = cbAdjustWallet.isChecked();
        cbAdjustWallet.setOnCheckedChangeListener((buttonView, isChecked) -> {
            adjustWalletAmount = isChecked;
        });
        backBtn.setOnClickListener(v -> onBackPressed());

        // Refreshes the category list from the server, and its callback calls setDataOnUi again
        // with the new subscription data.
        getCarCategoryApi();


    }

    /**
     * Chooses one of four status texts: no subscription, expired in red, seven days or fewer left
     * in red, or more days in the wallet green color. For example, 5 days left shows red and 10
     * days left shows green.
     */
    private void setDataOnUi(CategoryActors categoryActors) {
        tilCustomerId.getEditText().setText("" + controller.getLoggedDriver().getFormattedDriverId());
        // A missing category or a missing subscription model both count as no subscription, so
        // this method accepts a null argument.
        if (categoryActors == null || categoryActors.getDriverSubscriptionModel() == null) {
            tilSubscription.getEditText().setText(Localizer.getLocalizerString("k_4_s10_no_sbscrptn"));
            tilSubscription.getEditText().setTextColor(getResources().getColor(R.color.text_color_normal));
        } else {
            DriverSubscriptionModel driverSubscriptionModel = categoryActors.getDriverSubscriptionModel();
            SubCalculater subCalculater = new SubCalculater();
            // An empty start or end date is treated like no subscription, and dateCheck is never
            // reached with an empty end date.
            if (driverSubscriptionModel.getStart_date().equalsIgnoreCase("") || driverSubscriptionModel.getEnd_date().equalsIgnoreCase("")) {
                tilSubscription.getEditText().setText(Localizer.getLocalizerString("k_4_s10_no_sbscrptn"));
                tilSubscription.getEditText().setTextColor(getResources().getColor(R.color.text_color_normal));
            } else {
                // Only the end date decides whether the plan has expired and how many days remain.
                SubCalculater.SubData subData = subCalculater.dateCheck(driverSubscriptionModel.getEnd_date());
                if (subData.isExpired) {
                    tilSubscription.getEditText().setText((Localizer.getLocalizerString("k_4_s10_expired")).toUpperCase());
                    tilSubscription.getEditText().setTextColor(Color.RED);
                } else {
                    // The day count is compared as an integer, while the displayed text uses the
                    // days string from the same result.
                    if (subData.daysInt <= 7)
                        tilSubscription.getEditText().setTextColor(Color.RED);
                    else
                        tilSubscription.getEditText().setTextColor(getResources().getColor(R.color.green_wallet));

                    tilSubscription.getEditText().setText(String.format("%s %s", subData.days, Localizer.getLocalizerString("k_4_s10_days_left")));
                }
            }
        }
    }

    /**
     * Called at creation and again after a transaction refreshes the driver profile; each call
     * rereads the balance and resets the checkbox, so a wallet choice does not carry over to the
     * next renewal.
     */
    private void setWalletDetails() {
        // Double.parseDouble throws on a null or non-numeric balance string, so the driver record
        // must hold a number here.
        driverWalletAmount = Double.parseDouble(controller.getLoggedDriver().getD_wallet());
        // The wallet option is shown only when the balance is above zero; a zero or negative
        // balance hides it.
        cbAdjustWallet.setVisibility(driverWalletAmount > 0 ? View.VISIBLE : View.GONE);
        cbAdjustWallet.setChecked(false);
        adjustWalletAmount = cbAdjustWallet.isChecked();
        String walletAmount = controller.formatAmountWithCurrencyUnit((float) driverWalletAmount);
        String msg = String.format("%s\n%s", walletAmount, Localizer.getLocalizerString("k_2_s4_use_wb"));
        // Highlights the formatted amount inside the label; the span's click handler is empty, so
        // the amount is only colored.
        Utils.customTextView(cbAdjustWallet, msg, walletAmount, new MyClickableSpan(true, false, getResources().getColor(R.color.green_wallet)) {
            @Override
            public void onClick(View widget) {

            }
        });
    }

    /**
     * Opens the privacy page in WebPageActivity, with the URL taken from the settings key
     * enable_pp.
     */
    private void showPrivacyPolicy() {
        Intent intent = new Intent(SubscriptionActivity.this, WebPageActivity.class).putExtra("url", Controller.getInstance().getSettingsValueForKeyEmpty("enable_pp")).putExtra("title", Localizer.getLocalizerString("k_2_s4_privacy"));
        startActivity(intent);
    }

    private void showTermsConditions() {
        Intent intent = new Intent(SubscriptionActivity.this, WebPageActivity.class).putExtra("url", Controller.getInstance().getSettingsValueForKeyEmpty("tnc")).putExtra("title", Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title"));
        startActivity(intent);
    }

    /**
     * Opens the same terms page as showTermsConditions, for use as a plain view click listener.
     */
    class TermsConditionsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SubscriptionActivity.this, WebPageActivity.class).putExtra("url", Controller.getInstance().getSettingsValueForKeyEmpty("tnc")).putExtra("title", Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title"));
            startActivity(intent);
        }
    }

    /**
     * Opens the same privacy page as showPrivacyPolicy, for use as a plain view click listener.
     */
    class PrivacyPolicyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SubscriptionActivity.this, WebPageActivity.class).putExtra("url", Controller.getInstance().getSettingsValueForKeyEmpty("enable_pp")).putExtra("title", Localizer.getLocalizerString("k_2_s4_privacy"));
            startActivity(intent);
        }
    }

    /**
     * Stores the fare, category and plan for the later server calls, works out the wallet split,
     * then launches the Flutterwave payment screen; the result comes back through
     * onActivityResult.
     */
    public void payWithFlutterWave(double fare, CategoryActors actors, SubsCriptionDialog.PriceData priceDataObject) {
        if (controller == null || controller.getLoggedDriver() == null) return;
        this.priceDataObject = priceDataObject;
        this.amount = fare;
        this.categoryActors = actors;

        // The split always starts from the full fare. For example, a fare of 50 with a wallet of
        // 20 and the box checked leaves 30 to charge, and walletPaidAmount becomes 20.
        newTotalFare = amount;

        if (adjustWalletAmount && driverWalletAmount > 0) {
            isWalletAdjusted = true;
            newTotalFare = newTotalFare - driverWalletAmount;
            walletPaidAmount = driverWalletAmount;
        } else {
            walletPaidAmount = 0.0;
            isWalletAdjusted = false;
        }
        // A remainder of exactly zero, as when the wallet equals the fare, stops here with a toast
        // and no payment screen is opened.
        if (newTotalFare == 0.0) {
            Toast.makeText(this, Localizer.getLocalizerString("amount is not correct"), Toast.LENGTH_SHORT).show();
            return;
        }

        String currency = controller.pgCurrencyUnit();
        // Uses staging mode and shows the staging label when the constant is_stripe_live is "0".
        // The transaction reference is the current time in milliseconds followed by "Ref", so two
        // payments started in the same millisecond would share one reference.
        new RaveUiManager(this)
                .setAmount(newTotalFare)
                .setCurrency(currency)
                .setEmail(controller.getLoggedDriver().getD_email())
                .setfName(controller.getLoggedDriver().getD_fname())
                .setlName(controller.getLoggedDriver().getD_lname())
                .setPhoneNumber(controller.getLoggedDriver().getD_phone(), false)
                .acceptCardPayments(true)
                .acceptMpesaPayments(true)
                .acceptFrancMobileMoneyPayments(true, Utils.getCountryForCurrency(currency))
                .acceptGHMobileMoneyPayments(true)
                .allowSaveCardFeature(true)
                .onStagingEnv(controller.getConstantsValueForKey("is_stripe_live").equalsIgnoreCase("0"))
                .setNarration(Localizer.getLocalizerString("k_4_s10_sub_fee_for") + " " + getString(R.string.app_name))
                .setPublicKey(controller.getConstantsValueForKeyEmpty(controller.getPKey()))
                .setEncryptionKey(controller.getConstantsValueForKeyEmpty(controller.getSKey()))
                .setTxRef(System.currentTimeMillis() + "Ref")
                .shouldDisplayFee(true)
                .showStagingLabel(controller.getConstantsValueForKey("is_stripe_live").equalsIgnoreCase("0"))
                .initialize();
    }

    /**
     * Charges the saved card by creating and confirming a Stripe payment intent in one request;
     * without a usable payment method it opens the method picker instead, which calls back here
     * through onActivityResult.
     */
    private void payWithCard(String paymentMethod) {
        if (controller == null || controller.getLoggedDriver() == null) return;

        // Recomputes the wallet split from amount on each call, so coming back from the picker
        // gives the same split as the first attempt.
        newTotalFare = amount;

        if (adjustWalletAmount && driverWalletAmount > 0) {
            isWalletAdjusted = true;
            newTotalFare = newTotalFare - driverWalletAmount;
            walletPaidAmount = driverWalletAmount;
        } else {
            walletPaidAmount = 0.0;
            isWalletAdjusted = false;
        }
        if (newTotalFare == 0.0) {
            Toast.makeText(this, Localizer.getLocalizerString("amount is not correct"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Treats null, blank and the literal text "null" as no method chosen.
        if (paymentMethod == null || paymentMethod.trim().isEmpty() || paymentMethod.equals("null")) {
            selectPaymentMethod();
            return;
        }

        if (isPayingWithCard) return;
        isPayingWithCard = true;
        showProgressBar();
        // Copied into a local variable because the anonymous request class can only read
        // effectively final locals.
        double finalNewTotalFare = newTotalFare;
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/payment_intents",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressBar();
                        isPayingWithCard = false;
                        Log.d(TAG, "payWithCard: onResponse: " + response);
                        try {
                            PaymentResponse pi = new Gson().fromJson(response, PaymentResponse.class);
                            // Only the status "succeeded" leads on to the server upgrade; any
                            // other status just ends the request without a message.
                            if (pi != null && pi.getStatus().equals("succeeded")) {
                                String msgForDriver = "";
                                if (pi.getCharges() != null && pi.getCharges().getData() != null && pi.getCharges().getData().size() > 0 && pi.getCharges().getData().get(0).getOutcome() != null) {
                                    msgForDriver = pi.getCharges().getData().get(0).getOutcome().getSellerMessage();
                                } else msgForDriver = pi.getStatus();

                                // The raw Stripe response is passed along so that addTransaction
                                // can store it as pay_response.
                                upgradeWebServices("Card",response,false);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "payWithCard: onResponse: " + e.getMessage(), e);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The flag and progress bar are cleared before parsing, so a parse failure
                        // cannot leave the screen blocked.
                        isPayingWithCard = false;
                        hideProgressBar();
                        String errorRes = Localizer.getLocalizerString("k_r8_s1_net_error");
                        try {
                            // Prefers the message from Stripe's error JSON; if there is no body or
                            // it does not parse, the localized network error text is kept.
                            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                                errorRes = new String(error.networkResponse.data);

                                JSONObject errObj = new JSONObject(errorRes);
                                if (errObj.has("error") && errObj.getJSONObject("error").has("message"))
                                    errorRes = errObj.getJSONObject("error").getString("message");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onErrorResponse: " + e.getMessage(), e);
                        }

                        // Every call to showMessage here passes false, so closing the failure
                        // dialog leaves the screen open for another try.
                        showMessage(errorRes, Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("customer", controller.getDriverStripeCusId());
                params.put("payment_method", paymentMethod);
                // For example, a remainder of 12.5 becomes 1250, and Math.round removes any
                // fraction left over from the floating-point multiply.
                params.put("amount", "" + Math.round(finalNewTotalFare * 100)); // amount in the smallest currency unit
                params.put("currency", controller.getMyCityPgCurrency());
                // With confirm and off_session both true, Stripe tries to charge at once without
                // the customer present instead of leaving the intent waiting for later
                // confirmation.
                params.put("off_session", "true");
                params.put("confirm", "true");
                params.put("statement_descriptor", "Subscription");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Basic authentication sends the key as the user name with an empty password after
                // the colon; NO_WRAP keeps the encoded value on one header line.
                String auth = Base64.encodeToString((controller.getConstantsValueForKeyEmpty(controller.getSKey()) + ":").getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + auth);
                return headers;
            }
        };

        WebServiceUtil.excuteRequest(this, postRequest);
    }

    /**
     * Opens the method picker for a result; a method coming back with RESULT_OK is passed straight
     * to payWithCard.
     */
    private void selectPaymentMethod() {
        Intent i = new Intent(this, PaymentMethodsActivity.class);
        i.putExtra("isFromRide", true);
        startActivityForResult(i, GET_PAYMENT_METHOD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4199 goes together with RavePayActivity's result codes; the response extra
        // is only read when the result carries data.
        if (requestCode == 4199 && data != null) {
            String message = data.getStringExtra("response");
            // A Flutterwave success goes on to the upgrade using the plan and category that
            // payWithFlutterWave stored.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                upgradeWebServices("Card",message,false);
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                showMessage("ERROR " + message, Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                showMessage("CANCELLED ", Localizer.getLocalizerString("k_r35_s1_payment_failed"), false);
            }
        } else if (requestCode == GET_PAYMENT_METHOD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Get String data from Intent
            if (data != null) {
                // A missing paymentMethod extra is ignored, so the driver can start the payment
                // again.
                String paymentMethod = data.getStringExtra("paymentMethod");
                if (paymentMethod != null)
                    payWithCard(paymentMethod);
            }
        }
    }

    /**
     * Rereads the cached category on every return to the screen, so the status reflects a renewal
     * made elsewhere; a null category leaves the current text as it is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        categoryActors = controller.getCategoryById(controller.getLoggedDriver().getCategory_id());
        if (categoryActors != null)
            setDataOnUi(categoryActors);
    }

    /**
     * Opens the plan dialog; no payment starts until the driver picks a plan.
     */
    class renewSubscription implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            new SubsCriptionDialog().show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Loads the categories for the driver's city, and on a success status caches the raw response
     * in preferences and the parsed list in the controller before showing the status again.
     */
    private void getCarCategoryApi() {
        if (controller == null || controller.getLoggedDriver() == null) return;

        Map<String, String> params = new HashMap<>();
        params.put("city_id", controller.getLoggedDriver().getCity_id());

        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverId(this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/categoryapi/getcategories?", (response, isSuccess, volleyError) -> {
            hideProgressBar();
            if (isSuccess) {
                String strResp = response.toString();
                // A response whose status flag is false leaves both the cache and the displayed
                // status unchanged.
                if (new ErrorJsonParsing().getCloudResponse("" + strResp).isStatus()) {
                    controller.pref.setCategoryResponse(strResp);
                    controller.setCategoryResponseList(CategoryActors.parseCarCategoriesResponse(strResp));
                    categoryActors = controller.getCategoryById(controller.getLoggedDriver().getCategory_id());
                    setDataOnUi(categoryActors);
                }
            }
        });
    }

    /**
     * Reports the paid plan to the subscription endpoint, then records the transaction and reloads
     * the categories. categoryActors and priceDataObject must already be set, because both are
     * read without null checks.
     */
    private void upgradeWebServices(String pay_mode, String pay_response, boolean isWalletPayment) {

        showProgressBar();
        // This local controller hides the field of the same name and is the application object
        // cast to Controller.
        Controller controller = (Controller) getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("driver_id", controller.getLoggedDriver().getDriverId());
        params.put("cat_id", categoryActors.getCategory_id());
        params.put("pay_mode", pay_mode);
        params.put("is_recurring", "false");
        params.put("days", "" + priceDataObject.days);
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is; for
        // example, 49.5 is sent as "49.50".
        params.put("amount", String.format(Locale.ENGLISH, "%.2f", priceDataObject.amount));
        WebServiceUtil.excuteRequest(getApplicationContext(), params, "https://api.example/ver5.1/webservices/1.0.9/index.php/subscriptionapi/success", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response, boolean isNetworkError, VolleyError error) {
                hideProgressBar();
                // Only when the listener passes true is the response parsed and the thanks toast
                // shown; otherwise the internet error toast is shown.
                if (isNetworkError) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());


                        // The new subscription is stored on the current category right away,
                        // before the category refresh replaces the list.
                        DriverSubscriptionModel driverSubscriptionModel = new DriverSubscriptionModel(jsonObject.getJSONObject("response"));
                        categoryActors.setDriverSubscriptionModel(driverSubscriptionModel);
                        // The subscription id from the server becomes the transaction's ref_id,
                        // which links the payment record to this plan.
                        addTransaction(pay_response,driverSubscriptionModel.getSubscription_id(),isWalletPayment);
                        getCarCategoryApi();
                    } catch (JSONException e) {
                        Log.e(TAG, "onUpdateDeviceTokenOnServer: " + e.getMessage(), e);
                    }
                    // The thanks toast is shown even when the JSON parse above fails, because it
                    // runs after the catch block.
                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_4_s10_tnks_fr_sbscrptn"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(controller, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Records the payment as a transaction without a trip and, on success, reloads the driver
     * profile so the wallet balance and checkbox match the server.
     */
    private void addTransaction(String payPaystackResponse, String Sub_id,boolean isWalletPayment) {

        // The total is the plan price, while the wallet and card fields carry the split worked out
        // during payment; for example, 20 and 30 for a price of 50.
        String total_amt = controller.formatAmountValueForServer(priceDataObject.amount);
        Map<String, String> params = new HashMap<>();
        params.put("total_amt", total_amt);
        params.put("trans_description", "Subscription for " + priceDataObject.desc);
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("driver_id", controller.getLoggedDriver().getDriverId());
        params.put("pay_response", payPaystackResponse);
        params.put("trans_type", "Subscription");
        params.put("currency", controller.getMyCityCurrency());
        params.put("ref_id", Sub_id);
        params.put("ref_type", "Subscription");
        // When the wallet covers the whole fare, walletPaidAmount equals the fare and the card
        // part is sent as zero.
        params.put("driver_wallet_amt", controller.formatAmountValueForServer(walletPaidAmount));
        params.put("driver_card_amt", controller.formatAmountValueForServer(newTotalFare));
        WebServiceUtil.excuteRequest(this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/transactionapi/addtranswithouttrip", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response, boolean isNetworkError, VolleyError error) {
                hideProgressBar();
                if (isNetworkError) {
                    String strResp = response.toString();
                    // The profile reload runs only after the transaction call reports success, so
                    // the balance it reads already includes the deduction.
                    controller.getDriverProfile(new WebServiceUtil.DeviceTokenServiceListener() {
                        @Override
                        public void onUpdateDeviceTokenOnServer(Object response, boolean isNetworkError, VolleyError error) {
                            if (isNetworkError) {
                                String strResp = response.toString();
                                if (new ErrorJsonParsing().getCloudResponse("" + strResp).isStatus()) {
                                    Driver driver = Driver.parseJsonAfterLogin(strResp);
                                    if (driver != null) {
                                        // The new driver object replaces the stored one before
                                        // setWalletDetails reads its balance, which also unchecks
                                        // the wallet option.
                                        controller.setLoggedDriver(driver);
                                        setWalletDetails();
                                    }
                                }

                            }
                        }
                    });


                }
            }
        });
    }

    /**
     * Shows a dialog that can only be closed with its OK button; when isOkayButton is true, the
     * button also closes this screen.
     */
    private void showMessage(String message, String title, final boolean isOkayButton) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(Localizer.getLocalizerString("k_18_s4_Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss the dialog and close the screen if requested
                dialog.dismiss();
                if (isOkayButton)
                    finish();
            }
        });
        alertDialogBuilder.show();
    }
    /**
     * Chooses how to pay for a plan: the wallet alone when it is checked and covers the whole
     * fare, otherwise the card method picker. For example, a wallet of 60 pays a fare of 50
     * directly, while a wallet of 20 leads to the picker.
     */
    public void paymentForSubscription(double fare, CategoryActors actors, SubsCriptionDialog.PriceData priceDataObject) {
        this.priceDataObject = priceDataObject;
        this.amount = fare;
        this.categoryActors = actors;
        // The comparison is greater-or-equal, so a wallet exactly equal to the fare is paid here
        // rather than being stopped by the zero-remainder check in payWithCard.
        if (adjustWalletAmount && driverWalletAmount >= fare) {
            isWalletAdjusted = true;
            walletPaidAmount = fare;
            newTotalFare = 0.0;
            // There is no outside payment response, so an empty pay_response is sent, and the
            // wallet flag marks the transaction as wallet-paid.
            upgradeWebServices("Card","",true);
        } else {
            // The stored fare, category and plan wait in fields until the picker returns and
            // payWithCard works out the split.
            selectPaymentMethod();
        }
    }


}
