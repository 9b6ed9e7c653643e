/*
 * Lets a driver see the wallet balance and the latest payout request, and ask for a new payout.
 * onCreate fills the labels and shows the balance in green when it is zero or above, and in red
 * when negative. getRecentPayoutRequest then loads the last request, and setupPayoutRequest
 * reflects it in the view, locking the amount field while its status is "request". requestPayout
 * checks for a pending request, empty input and the cached wallet balance before posting the
 * amount. A successful post replaces payoutRequest with the server's reply and refreshes the same
 * view, while a text watcher keeps the typed amount to two decimals.
 */
package com.driver.hire_me.modules.payoutModule;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PayoutActivity extends BaseCompatActivity {

    private View layoutRecentPayout;

    private TextView tvLastPayoutTitle, tvDateLabel, tvAmountLabel, tvStatusLabel, tvDate, tvAmount, tvStatus;
    private EditText etPayoutAmount;
    /**
     * State shared by the load, the view refresh and requestPayout. Null means no request is
     * known, which leaves the amount field enabled and the recent-payout panel hidden.
     */
    private PayoutRequest payoutRequest = null;
    private CustomProgressDialog progressDialog;
    private Controller controller;
    private TextView wallet_balance,text;

    private Button btnPayout ;
    private TextView textView1;
    private TextView tvPayoutLable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout);
        progressDialog = new CustomProgressDialog(this);
        controller = (Controller) getApplicationContext();
        ImageButton recancel = findViewById(R.id.recancel);
        layoutRecentPayout = findViewById(R.id.layoutRecentPayout);
        tvLastPayoutTitle = findViewById(R.id.tvLastPayoutTitle);
        tvDateLabel = findViewById(R.id.tvDateLabel);
        tvAmountLabel = findViewById(R.id.tvAmountLabel);
        tvStatusLabel = findViewById(R.id.tvStatusLabel);
        tvDate = findViewById(R.id.tvDate);
        tvAmount = findViewById(R.id.tvAmount);
        tvStatus = findViewById(R.id.tvStatus);
        etPayoutAmount = findViewById(R.id.etPayoutAmount);
        tvPayoutLable = findViewById(R.id.tvPayoutLable);
        wallet_balance = findViewById(R.id.wallet_balance);
        text = findViewById(R.id.text);
        textView1 = findViewById(R.id.textView1);
        btnPayout = findViewById(R.id.btnPayout);
        recancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnPayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPayout();
            }
        });
        this.etPayoutAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the text holds a decimal point. Its own setText calls re-enter
                // this method, but the rewritten text has at most two decimals and no leading
                // point, so the second pass changes nothing.
                String userInput= "" + s.toString();
                if(userInput.contains(".")){
                    if (userInput.startsWith(".")){
                        // A leading point gets a zero prefix, so ".5" becomes "0.5" and
                        // Double.parseDouble in requestPayout receives a number with an integer
                        // part.
                        userInput = 0+userInput;
                    }
                    // split drops trailing empty pieces, so "12." yields a single piece and
                    // digitsAfterPoint stays empty.
                    String[] splitString = userInput.split("\\.");
                    String digitsBeforePoint = splitString[0];
                    String digitsAfterPoint = "";
                    if(splitString.length>1){
                        digitsAfterPoint = splitString[1];
                    }

                    // Example: "12.345" splits into "12" and "345" and is rewritten as "12.34",
                    // with the cursor moved to the end.
                    if (digitsAfterPoint.length()>2) {
                        String updatedString = digitsBeforePoint+"."+digitsAfterPoint.substring(0, 2);
                        etPayoutAmount.setText(updatedString);
                        etPayoutAmount.setSelection(updatedString.length());

                    }else{
                        // Tests the original text, because userInput already carries the zero
                        // prefix. Only a leading point causes a rewrite here, e.g. ".5" to "0.5".
                        if (s.toString().startsWith(".")){
                            etPayoutAmount.setText(userInput);
                            etPayoutAmount.setSelection(userInput.length());
                        }
                    }
                }
            }
        });
        // The logged driver's balance string is parsed here, outside the try below, which wraps
        // only the formatting and colouring.
        float amount = Float.parseFloat(controller.getLoggedDriver().getD_wallet());
        tvPayoutLable.setText(Localizer.getLocalizerString("k_2_s10_payout_amount"));
        text.setText(Localizer.getLocalizerString("k_2_s10_current_bal"));
        textView1.setText(Localizer.getLocalizerString("k_4_s10_payout"));
        btnPayout.setText(Localizer.getLocalizerString("k_4_s10_payout"));
        etPayoutAmount.setHint(Localizer.getLocalizerString("k_3_s18_entr_amt"));
        try {
            wallet_balance.setText(controller.formatAmountWithCurrencyUnit(amount));
            if (amount>=0){
                // rgb(34, 139, 34) is the dark green used for a zero or positive balance.
                wallet_balance.setTextColor(Color.rgb(34, 139, 34));
            } else {
                wallet_balance.setTextColor(Color.RED);
            }
        }catch (Exception ignored){}

        getRecentPayoutRequest();
    }


    private void getRecentPayoutRequest() {
        java.util.Map<String, String> postParams = new HashMap<>();

        postParams.put("api_key", controller.getLoggedDriver().getApiKey());
        postParams.put("driver_id", controller.getLoggedDriver().getDriverId());

        showProgressBar();
        WebServiceUtil.excuteRequest(PayoutActivity.this, postParams, "https://api.backend.example/ver5.1/webservices/1.0.9/index.php/driverpayoutapi/getpayouts", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                hideProgressBar();
                if (isSuccess) {

                    // On failure payoutRequest keeps its earlier value. Either way
                    // setupPayoutRequest runs so the view matches the current state.
                    PayoutActivity.this.payoutRequest = PayoutRequest.parseResponseModel(object.toString(), PayoutRequest.class);
                } else {
                    Toast.makeText(PayoutActivity.this, ""+Localizer.getLocalizerString("k_2_s18_errors"), Toast.LENGTH_SHORT).show();
                }
                setupPayoutRequest();
            }
        });
    }
    private void setupPayoutRequest() {
        if (payoutRequest == null) {

            layoutRecentPayout.setVisibility(View.GONE);

            this.etPayoutAmount.setEnabled(true);
            
        } else {

            // A status of "request", in any letter case, marks a request still awaiting approval,
            // so the field stays disabled until the status changes.
            this.etPayoutAmount.setEnabled(!payoutRequest.getStatus().equalsIgnoreCase("request"));

            tvAmount.setText(controller.formatAmountWithCurrencyUnit(this.payoutRequest.getAmount()));
            tvStatus.setText(this.payoutRequest.getStatus());
            tvDate.setText(Utils.convertServerDateToAppLocalDate(this.payoutRequest.getCreated()));

            tvAmountLabel.setText(Localizer.getLocalizerString("k_3_s5_amount"));
            tvStatusLabel.setText(Localizer.getLocalizerString("k_r16_s7_status"));
            tvDateLabel.setText(Localizer.getLocalizerString("k_r16_s7_date"));
            tvLastPayoutTitle.setText(Localizer.getLocalizerString("k_r16_s7_lst_payout_rqst"));

            layoutRecentPayout.setVisibility(View.VISIBLE);
            
        }
        
    }
    private void requestPayout() {

        // Repeats the pending check from setupPayoutRequest, because the button itself is never
        // disabled and still calls this method.
        if (payoutRequest != null && payoutRequest.getStatus().equalsIgnoreCase("request")) {
            Toast.makeText(this,Localizer.getLocalizerString("k_r16_s7_alrdy_rqstd_pyot"), Toast.LENGTH_SHORT).show();
            // Payout pending, wait for approval
        } else {
            if (etPayoutAmount.getText().length() != 0) {

                // Compared against the balance stored with the logged driver, not a fresh server
                // value. Example: a balance of 50 and a request of 60 shows the not-enough toast,
                // while a balance of -5 shows the outstanding-balance toast whatever the amount.
                double wallet_amount = Double.parseDouble(controller.getLoggedDriver().getD_wallet());

                double request_amount = Double.parseDouble(etPayoutAmount.getText().toString());

                if (wallet_amount < 0) {
                    Toast.makeText(this, Localizer.getLocalizerString("k_r16_s7_outstnd_wallet_blnc"), Toast.LENGTH_SHORT).show();

                } else if (wallet_amount < request_amount) {
                    Toast.makeText(this,Localizer.getLocalizerString("k_r16_s7_nt_engh_wallet"), Toast.LENGTH_SHORT).show();
                } else {

                    java.util.Map<String, String> postParams = new HashMap<>();

                    // The amount is sent exactly as typed, already limited to two decimals by the
                    // watcher.
                    postParams.put("amount", etPayoutAmount.getText().toString());
                    postParams.put("api_key", controller.getLoggedDriver().getApiKey());
                    postParams.put("driver_id", controller.getLoggedDriver().getDriverId());

                    showProgressBar();
                    WebServiceUtil.excuteRequest(PayoutActivity.this, postParams, "https://api.backend.example/ver5.1/webservices/1.0.9/index.php/driverpayoutapi/addpayout", new WebServiceUtil.DeviceTokenServiceListener() {
                        @Override
                        public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                            hideProgressBar();
                            if (isSuccess) {
                                Toast.makeText(PayoutActivity.this,Localizer.getLocalizerString("k_r16_s7_payout_scs"), Toast.LENGTH_SHORT).show();
                                etPayoutAmount.setText("");

                                // The reply becomes the latest request, so if its status is
                                // "request", setupPayoutRequest disables the field and further
                                // taps are refused.
                                PayoutActivity.this.payoutRequest = PayoutRequest.parseResponseModel(object.toString(), PayoutRequest.class);

                                setupPayoutRequest();
                            } else {
                                Toast.makeText(PayoutActivity.this, Localizer.getLocalizerString("k_2_s18_errors"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } else {
                Toast.makeText(this, Localizer.getLocalizerString("k_r1_s6_please_enter_amount"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
