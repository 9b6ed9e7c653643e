/*
 * Lists the driver's saved Stripe card payment methods, lets the driver pick one as the profile's
 * payment method, and detaches cards. Each onResume fetches the cards straight from Stripe's
 * payment_methods endpoint, using Basic auth built from a key held by Controller, and preselects
 * the card whose id matches the logged driver's pay_method. Tapping a row stores its id in
 * selectedMethod and its position in the adapter; Continue sends that id to the backend through
 * updateProfile, which updates the cached Driver and finishes. Detaching a card reloads the list,
 * first clearing pay_method if the detached card was the saved one.
 */
package com.driver.hire_me.modules.stripeModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.swipereveallayout.SwipeRevealLayout;
import com.driver.hire_me.custom.swipereveallayout.ViewBinderHelper;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.stripeModule.CardModule.Card;
import com.driver.hire_me.modules.stripeModule.CardModule.Data;
import com.driver.hire_me.modules.stripeModule.CardModule.PaymentMethod;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.ServerApiCall;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentMethodsActivity extends BaseCompatActivity {
    private PaymentMethodAdapter adapterPaymentMethods;
    private Controller controller;
    private static final String TAG = "PaymentMethodsActivity";
    /**
     * Last parsed Stripe list response; null until the first fetch succeeds.
     */
    private PaymentMethod myPaymentMethods = null;
    /**
     * Stripe payment method id that Continue submits, set by a row tap or by the preselect match
     * in getPaymentMethods; a fetch that finds no match leaves it unchanged.
     */
    private String selectedMethod = null;
    private SwipeRefreshLayout srlRefresh;
    /**
     * Stops a second updateProfile call from starting while one is pending, such as a double tap
     * on Continue; the callback clears it on success and failure alike.
     */
    private boolean isUpdateProfile = false;
    private boolean fromFare = false;
    /**
     * When true, a successful profile update hands the chosen id back to the caller with RESULT_OK
     * before finishing.
     */
    private boolean isFromRide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);
        controller = (Controller) getApplication();
        isFromRide = getIntent().getBooleanExtra("isFromRide",false);
        fromFare = getIntent().getBooleanExtra("fromFare", false);
        // lang code
        ((TextView) findViewById(R.id.title)).setText(Localizer.getLocalizerString("k_r35_s1_payment_methods"));
        ((TextView) findViewById(R.id.btnContinue)).setText(Localizer.getLocalizerString("k_r35_s1_continue"));
        ((TextView) findViewById(R.id.btnAdd)).setText(Localizer.getLocalizerString("k_r35_s1_add"));

        RecyclerView listView = findViewById(R.id.listPaymentMethods);
        srlRefresh = findViewById(R.id.srlRefresh);

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts empty; rows appear only once getPaymentMethods delivers data, which
        // onResume triggers.
        listView.setAdapter(adapterPaymentMethods = new PaymentMethodAdapter(this));

        // Pull-to-refresh re-runs the same Stripe fetch; both its callbacks stop the spinner.
        srlRefresh.setOnRefreshListener(this::getPaymentMethods);


        // refreshAfter is false here, so a successful update closes the screen instead of
        // reloading the list.
        findViewById(R.id.btnContinue).setOnClickListener(v -> {
            if (selectedMethod != null) {
                updateProfile(selectedMethod, false);
            } else {
                Toast.makeText(PaymentMethodsActivity.this, Localizer.getLocalizerString("k_r35_s1_please_select_payment_method"), Toast.LENGTH_SHORT).show();
            }
        });

        // This activity stays open underneath; coming back runs onResume, which reloads the list
        // with the new card.
        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            Intent intent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.recancel).setOnClickListener(v -> {
            onBackPressed();
        });

    }

    /**
     * i must be a valid row index, because getItem returns null outside the list and getId is
     * called on the result directly.
     */
    private void changeSelection(int i) {
        selectedMethod = adapterPaymentMethods.getItem(i).getId();
        adapterPaymentMethods.setSelectedIndex(i);
    }

    /**
     * Sends pay_method to the backend; an empty payMethod clears it. With refreshAfter true the
     * screen stays open and the list reloads after the call, whatever its outcome.
     */
    private void updateProfile(String payMethod, boolean refreshAfter) {
        if (isUpdateProfile)
            return;
        isUpdateProfile = true;
        showProgressBar();
        Map<String, String> map = new HashMap<String, String>();
        map.put("pay_method", payMethod);
        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(PaymentMethodsActivity.this, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", (result, isSuccess, error) -> {
            // Cleared before anything else so a failed call can be retried.
            isUpdateProfile = false;
            hideProgressBar();

            if (isSuccess) {
                // The cached Driver changes only after the server reports success; with no logged
                // driver nothing is stored and the screen stays open.
                Driver driver = controller.getLoggedDriver();
                if (driver != null) {
                    driver.setPay_method(payMethod);
                    controller.setLoggedDriver(driver);
                    if (!refreshAfter) {
                        if (isFromRide) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("paymentMethod", payMethod);
                            // Every listed method comes from a type=card query, so the mode sent
                            // back is fixed.
                            returnIntent.putExtra("payMode", "Card");
                            setResult(Activity.RESULT_OK, returnIntent);
                        }
                        finish();
                    }
                }
            } else {
                // A toast shows only when the callback carries no error value; a non-null error
                // gives no message here.
                if (error == null) {
                    Toast.makeText(PaymentMethodsActivity.this, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
            // Runs on success and failure alike, so after a detach the list matches Stripe even if
            // the profile update failed.
            if (refreshAfter)
                getPaymentMethods();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume covers the first launch and the return from
        // AddPaymentMethodActivity.
        getPaymentMethods();
    }

    private void getPaymentMethods() {
        showProgressBar();
        // Fetches up to 100 cards for the stored Stripe customer id in a single page; further
        // pages are not requested.
        String url = String.format("https://api.stripe.com/v1/payment_methods?customer=%s&type=card&limit=100", controller.getDriverStripeCusId());
        Log.d(TAG, "getPaymentMethods: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            hideProgressBar();
            srlRefresh.setRefreshing(false);
            Log.d(TAG, "onResponse: " + response);
            // Gson maps Stripe's list object onto PaymentMethod, whose getData holds the card
            // entries.
            myPaymentMethods = new Gson().fromJson(response, PaymentMethod.class);

            // Picks the first entry whose id equals the saved pay_method; for example, a match at
            // entry 2 sets selectedIndex to 2 and selectedMethod to that entry's id.
            if (controller != null && controller.getLoggedDriver() != null && controller.getLoggedDriver().getPay_method() != null) {
                for (int i = 0; i < myPaymentMethods.getData().size(); i++) {
                    Data data = myPaymentMethods.getData().get(i);
                    if (data.getId() != null && data.getId().equals(controller.getLoggedDriver().getPay_method())) {
                        adapterPaymentMethods.setSelectedIndex(i);
                        selectedMethod = data.getId();
                        break;
                    }
                }
            }

            if (myPaymentMethods != null) {

                // Swapping in the new list redraws every row, with the radio state taken from the
                // selectedIndex set above.
                adapterPaymentMethods.setDataPaymentMethods(myPaymentMethods.getData());
            }
            // With no cards the driver is sent to add one and this screen closes, so an empty list
            // leads to the add screen.
            if (adapterPaymentMethods.getItemCount() == 0) {
                Intent intent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
                startActivity(intent);
                finish();
            }

        }, error -> {
            srlRefresh.setRefreshing(false);
            hideProgressBar();
            Log.d(TAG, "onErrorResponse: " + error);
            if (error != null) {
                Log.d(TAG, "onErrorResponse: " + error.networkResponse);
                if (error.networkResponse != null)
                    Log.d(TAG, "onErrorResponse: " + new String(error.networkResponse.data));
            }
            Toast.makeText(PaymentMethodsActivity.this, Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_LONG).show();
        }) {
            @Override
            public Map<String, String> getHeaders()  {
                // Stripe Basic auth uses the secret key as the username with an empty password,
                // hence the trailing colon: a key K becomes "K:" before Base64 encoding.
                String creds = String.format("%s:", controller.getConstantsValueForKeyEmpty(controller.getSKey()));
                // NO_WRAP keeps the encoded value on one line, so the header carries no line
                // break.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", auth);
                // Logs only the header names, not the credential.
                Log.d(TAG, "getPaymentMethods: " + headers.keySet());
                return headers;
            }

        };

        WebServiceUtil.excuteRequest(PaymentMethodsActivity.this, stringRequest);
    }

    /**
     * Detaches the card from the Stripe customer with a POST, then picks the follow-up step from
     * whether that card was the driver's saved payment method.
     */
    public void deleteCard(String id) {
        String url = String.format("https://api.stripe.com/v1/payment_methods/%s/detach", id);
        // Built but never sent; the request executed below carries the auth header.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

        }, error -> {

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        showProgressBar();
        WebServiceUtil.excuteRequest(PaymentMethodsActivity.this, new StringRequest(Request.Method.POST, url, response -> {
            hideProgressBar();
            Log.d(TAG, "onResponse: " + response);
            // Detaching the saved card clears pay_method to an empty string with refreshAfter
            // true, which reloads the list once the update ends; any other card just reloads. A
            // null pay_method never matches.
            if (id.equalsIgnoreCase(controller.getLoggedDriver().getPay_method()))
                updateProfile("", true);
            else
                getPaymentMethods();
        }, error -> {
            hideProgressBar();
            // On failure only Stripe's error body is logged; the list stays as it was and no
            // message is shown.
            if (error != null && error.networkResponse != null) {
                Log.d(TAG, "onErrorResponse: " + new String(error.networkResponse.data));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String creds = String.format("%s:", controller.getConstantsValueForKeyEmpty(controller.getSKey()));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", auth);

                return headers;
            }
        });
    }

    /**
     * Detaching needs a confirmation; the dialog is not cancelable, so only Yes or No closes it.
     */
    public void deleteCardDialog(String id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentMethodsActivity.this);
        alertDialogBuilder.setTitle(Localizer.getLocalizerString("k_r35_s1_detach_card"));
        alertDialogBuilder.setMessage(Localizer.getLocalizerString("k_r35_s1_detach_card_text"));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(Localizer.getLocalizerString("k_21_s4_yes"),
                (dialog, which) -> {
                    deleteCard(id);
                    dialog.dismiss();
                });

        alertDialogBuilder.setNegativeButton(Localizer.getLocalizerString("k_22_s4_no"),
                (dialog, which) -> {
                    dialog.dismiss();
                });
        alertDialogBuilder.show();
    }

    /**
     * selectedIndex is a position in the current list, -1 meaning none; setDataPaymentMethods does
     * not change it, so a reload that finds no match keeps the old position.
     */
    public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodsViewHolder> {
        private final Context context;
        private final ViewBinderHelper binderHelper = new ViewBinderHelper();
        int selectedIndex = -1;
        private List<Data> dataPaymentMethods = new ArrayList<>();

        public PaymentMethodAdapter(Context context) {
            this.context = context;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            // A full redraw is needed so the previously checked row clears as well as the new one
            // checks.
            this.notifyDataSetChanged();
        }

        public void setDataPaymentMethods(List<Data> dataPaymentMethods) {
            // Keeps the given list itself, not a copy.
            this.dataPaymentMethods = dataPaymentMethods;
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PaymentMethodsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.payment_methods_list_item, parent, false);

            return new PaymentMethodsViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PaymentMethodsViewHolder holder, int position) {
            if (dataPaymentMethods == null)
                return;
            // Skips positions outside the list so a stale bind cannot read past the end.
            if (position < 0 || position >= dataPaymentMethods.size())
                return;
            Data data = dataPaymentMethods.get(position);
            // Keying the swipe state by card id keeps each row's open or closed state with its
            // card as views are recycled.
            binderHelper.bind(holder.swipeLayout, data.getId());
            holder.bind(data);
        }

        @Override
        public int getItemCount() {
            return dataPaymentMethods.size();
        }

        public Data getItem(int position) {
            // Returns null for -1 (nothing selected) or a position past the end; other negative
            // values are not checked.
            if (position == -1 || position >= dataPaymentMethods.size())
                return null;

            return dataPaymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, so ids shift whenever the list changes.
            return position;
        }

        class PaymentMethodsViewHolder extends RecyclerView.ViewHolder {
            TextView cardLastDigits;
            TextView cardExpDate;

            private final SwipeRevealLayout swipeLayout;
            private final View frontLayout;
            TextView tvDeleteCard;
            TextView cardType;
            RadioButton rbSelect;

            public PaymentMethodsViewHolder(View itemView) {
                super(itemView);
                swipeLayout = itemView.findViewById(R.id.swipe_layout);
                frontLayout = itemView.findViewById(R.id.front_layout);
                tvDeleteCard = itemView.findViewById(R.id.tvDeleteCard);
                cardLastDigits = itemView.findViewById(R.id.cardLastDigits);
                cardType = itemView.findViewById(R.id.cardType);
                cardExpDate = itemView.findViewById(R.id.cardExpDate);
                rbSelect = itemView.findViewById(R.id.radio1);

            }

            public void bind(Data model) {
                Card card = model.getCard();
                cardLastDigits.setText(String.format("****%s", card.getLast4()));
                cardType.setText(String.format("%s", card.getBrand()));
                cardExpDate.setText(String.format("%s/%s", card.getExp_month(), card.getExp_year()));
                // The radio is set from selectedIndex at bind time; since setSelectedIndex redraws
                // every row, only the selected row ends up checked.
                rbSelect.setChecked(selectedIndex == getAdapterPosition());

                // The tag is rewritten on every bind, so the click handler reads the row's current
                // position rather than one captured earlier.
                frontLayout.setTag(getAdapterPosition());
                frontLayout.setOnClickListener(viewtag -> {
                    int tag = (int) viewtag.getTag();
                    changeSelection(tag);
                });

                // The card id travels in the tag; the swipe closes before the dialog opens, so the
                // row does not stay open behind it.
                tvDeleteCard.setTag(model.getId());
                tvDeleteCard.setOnClickListener((view) -> {
                    String id = (String) view.getTag();
                    swipeLayout.close(true);
                    deleteCardDialog(id);
                });
                tvDeleteCard.setText(Localizer.getLocalizerString("k_r35_s1_detach"));


            }
        }
    }
}
