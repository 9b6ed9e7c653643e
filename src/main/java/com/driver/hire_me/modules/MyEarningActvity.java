/*
 * Screen that shows a driver's trip count and earned amount for today and for the month. onCreate
 * binds the views and localised labels, shows the default zero totals, and then asks the server
 * for stats. The response callback overwrites the four totals and refreshes the same views.
 * Without a logged-in driver it calls forceLogout and skips the request. The back button only
 * finishes the activity.
 */
package com.driver.hire_me.modules;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.utils.Localizer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEarningActvity extends BaseCompatActivity implements View.OnClickListener {

    private BTextView totalDailyTV, totalMonthTV, totalDailyTripVal, totalDailyAMTVal, totalMonthTripVal, totalMonthAMTVal, my_earningsTV, dailyEarnTV, totalTvDailyTrip, monthEarn, totalTvMonthTrip;

    /**
     * Totals are kept as the server's strings. "0" shows until a response supplies completed-trip
     * figures, and stays if none does.
     */
    private String todayTotalTrips = "0", todayTotalAMT = "0", monthlyTotalTrips = "0", monthlyTotalAMT = "0";

    private Controller controller;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new CustomProgressDialog(this);
        setContentView(R.layout.my_earnings);
        // The application object supplies the logged-in driver, currency formatting and the
        // context for toasts.
        controller = (Controller) getApplicationContext();
        findViewById(R.id.ln_bt_back).setOnClickListener(this);
        // Must run before the setText calls below, because this is what assigns the view fields;
        // without it they would be null.
        setLocalizeData();

        // Shows the default values at once, so the screen is filled while the request runs.
        totalMonthAMTVal.setText(controller.formatAmountWithCurrencyUnit(monthlyTotalAMT));
        totalMonthTripVal.setText(monthlyTotalTrips);
        totalDailyAMTVal.setText(controller.formatAmountWithCurrencyUnit(todayTotalAMT));
        totalDailyTripVal.setText(todayTotalTrips);
        getDailyUpdates();
    }

    /**
     * Looks up every view field and sets the fixed labels from Localizer keys. The daily and
     * monthly trip and amount labels share the same keys.
     */
    void setLocalizeData() {
        my_earningsTV = findViewById(R.id.my_earningsTV);
        dailyEarnTV = findViewById(R.id.DailyEarnTV);
        totalTvDailyTrip = findViewById(R.id.totalTvDailyTrip);
        totalDailyTV = findViewById(R.id.totalDailyTV);
        totalDailyAMTVal = findViewById(R.id.totalDailyAMTVal);
        totalTvMonthTrip = findViewById(R.id.totalTvMonthTrip);
        totalMonthTripVal = findViewById(R.id.totalMonthTripVal);
        totalMonthTV = findViewById(R.id.totalMonthTV);
        totalMonthAMTVal = findViewById(R.id.totalMonthAMTVal);
        monthEarn = findViewById(R.id.monthEarn);
        totalDailyTripVal = findViewById(R.id.totalDailyTripVal);

        my_earningsTV.setText(Localizer.getLocalizerString("k_1_s13_my_earnings"));
        dailyEarnTV.setText(Localizer.getLocalizerString("k_2_s13_daily_earn"));
        totalTvDailyTrip.setText(Localizer.getLocalizerString("k_3_s13_total_trip"));
        totalDailyTV.setText(Localizer.getLocalizerString("k_4_s13_total_amount"));
        totalMonthTV.setText(Localizer.getLocalizerString("k_4_s13_total_amount"));
        monthEarn.setText(Localizer.getLocalizerString("k_5_s13_monthly_earn"));
        totalTvMonthTrip.setText(Localizer.getLocalizerString("k_3_s13_total_trip"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ln_bt_back:
                finish();
                break;
        }
    }

    //Get Todays and Month Updates
    private void getDailyUpdates() {
        // The request needs the driver's api_key and driver_id, so without a logged-in driver it
        // forces a logout and never shows the progress bar.
        if (controller.getLoggedDriver() == null) {
            controller.forceLogout(this);
            return;
        }
        showProgressBar();
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("api_key", controller.getLoggedDriver().getApiKey());
        requestMap.put("driver_id", controller.getLoggedDriver().getDriverId());

        // Sends the driver's api_key and driver_id; the callback receives the response, a success
        // flag and a message.
        WebServiceUtil.excuteRequestWithNoAlert(MyEarningActvity.this, requestMap, "https://backend.example/ver5.1/webservices/1.0.9/index.php/tripapi/shortstat", (response, ok, msg) -> {
            // Hidden first, so it disappears on success, on parse failure and on server failure
            // alike.
            hideProgressBar();
            if (ok) {
                try {
                    JSONObject res = new JSONObject(response.toString());
                    JSONObject resObj = res.getJSONObject("response");
                    // If Today is absent or not an array, the earlier totals stay. Only a row
                    // whose trip_status is "completed" (case and surrounding spaces ignored) is
                    // used, and if several rows match, the last one wins. Example: rows
                    // "cancelled" then "completed" with total_trips 4 set today's trips to "4".
                    if (resObj.has("Today") && (resObj.get("Today") instanceof JSONArray)) {
                        JSONArray todayArray = resObj.getJSONArray("Today");
                        for (int i = 0; i < todayArray.length(); i++) {
                            JSONObject dObj = todayArray.getJSONObject(i);
                            if (dObj.getString("trip_status").trim().equalsIgnoreCase("completed")) {
                                todayTotalTrips = dObj.getString("total_trips");
                                todayTotalAMT = dObj.getString("total_pay_amt");
                            }
                        }
                    }
                    if (resObj.has("Month") && (resObj.get("Month") instanceof JSONArray)) {
                        JSONArray monthArray = resObj.getJSONArray("Month");
                        for (int i = 0; i < monthArray.length(); i++) {
                            JSONObject dObj = monthArray.getJSONObject(i);
                            if (dObj.getString("trip_status").trim().equalsIgnoreCase("completed")) {
                                monthlyTotalTrips = dObj.getString("total_trips");
                                monthlyTotalAMT = dObj.getString("total_pay_amt");
                            }
                        }
                    }
                    // The views are refreshed even when no row matched, which redisplays the
                    // previous values.
                    totalMonthAMTVal.setText(controller.formatAmountWithCurrencyUnit(monthlyTotalAMT));
                    totalMonthTripVal.setText(monthlyTotalTrips);
                    totalDailyAMTVal.setText(controller.formatAmountWithCurrencyUnit(todayTotalAMT));
                    totalDailyTripVal.setText(todayTotalTrips);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(controller, "Retry", Toast.LENGTH_SHORT).show();
                }
            } else {
                // On server or network failure the message is logged and the totals keep their
                // current values.
                Log.i("Updates->", "" + msg);
                Toast.makeText(controller, "Retry", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static final DecimalFormat df = new DecimalFormat("0.00");
}
