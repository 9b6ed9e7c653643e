/*
 * Shows a driver's wallet transactions as rows of a list, and opens trip details when a trip row
 * is tapped. The adapter keeps every transaction it was given plus a filtered list of rows to
 * show, and getCount, getItem and getView read only the filtered list. Each row's holder fills in
 * the amounts, balance, time and description. A row tied to a trip fetches that trip by id over
 * the API, and a parsed TripModel then goes to showTripDetails. That method either starts the
 * delivery details screen or builds a trip details dialog, from which passenger details and fare
 * details can be opened. The isLoading flag keeps a second fetch from starting before the first
 * one returns.
 */
package com.driver.hire_me.modules.walletModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.FareDetailsActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.deliveryModule.DeliveryDetailsActivity;
import com.driver.hire_me.modules.recurringModule.PassengersActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * BaseAdapter for the wallet list. The inner holder also reads this adapter's activity, controller
 * and click-time fields.
 */
class WalletAdapter extends BaseAdapter {
    private static final String TAG = WalletAdapter.class.getSimpleName();
    private final Activity activity;
    /**
     * Set to true just before a trip request is queued and back to false in both callbacks. While
     * it is true, getTripByID returns at once, so taps made during a request are dropped.
     */
    boolean isLoading = false;
    /**
     * The constructor and the setter store the given list itself, not a copy. So
     * addTransactionListsAll and clear also change the list the caller holds.
     */
    private List<TransactionList> transactionListsAll = new ArrayList<>();
    /**
     * Rebuilt from transactionListsAll by getTransactionsToShow each time that list is replaced or
     * grows. List positions index into this list, not into the full one.
     */
    private List<TransactionList> transactionListsToShow = new ArrayList<>();
    private final Controller controller;
    /**
     * Milliseconds of the last row click that was accepted, where zero means none yet. It is one
     * field for the whole adapter, so every row shares the same 2.5 second window.
     */
    private long lastClickTime = 0;
    /**
     * getTripByID dismisses this dialog and sets it back to null when it is showing before a new
     * fetch starts.
     */
    Dialog dialog ;

    /**
     * The list must be assigned before getTransactionsToShow runs, because that method reads the
     * field. The application object must be a Controller or the cast throws ClassCastException.
     */
    public WalletAdapter(Activity activity, ArrayList<TransactionList> transactionListsAll) {

        this.transactionListsAll = transactionListsAll;
        this.transactionListsToShow = getTransactionsToShow();
        this.activity = activity;
        this.controller = (Controller) activity.getApplication();
    }

    /**
     * A row is kept when its transaction type is CR, or its driver transaction type is Recharge,
     * or its amount is above zero. For example, DR with type Trip and amount "0" is dropped, DR
     * Trip "12.5" is kept, and CR "0" is kept. A null or empty source list gives an empty list.
     */
    private List<TransactionList> getTransactionsToShow() {
        List<TransactionList> finalList = new ArrayList<>();
        if (transactionListsAll != null && transactionListsAll.size() > 0) {
            for (TransactionList transactionList : transactionListsAll) {
                String transType = transactionList.transactions.getTrans_type();
                String type = transactionList.driverTransactions.getTrans_type();
                // The amount is parsed for every row, even a CR row that the type alone would
                // keep, so a non-numeric amount throws NumberFormatException out of this method.
                double amount = Double.parseDouble(transactionList.transactions.getAmount());
                if (transType.equalsIgnoreCase("CR") ||
                        type.equalsIgnoreCase("Recharge") ||
                        amount > 0.0) {
                    finalList.add(transactionList);
                }
            }
        }
        return finalList;
    }

    @Override
    public int getCount() {
        return transactionListsToShow.size();
    }

    @Override
    public TransactionList getItem(int position) {
        return transactionListsToShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a different transaction once the filtered
        // list changes.
        return position;
    }

    /**
     * Replaces the whole source, re-filters it and redraws. Passing null leaves an empty list to
     * show.
     */
    public void setTransactionListsAll(List<TransactionList> transactionListsAll) {
        this.transactionListsAll = transactionListsAll;
        this.transactionListsToShow = getTransactionsToShow();
        notifyDataSetChanged();
    }

    /**
     * Appends a page of transactions and re-filters everything from the start. A null source is
     * first replaced with a new list so that addAll has a target. The argument itself must not be
     * null.
     */
    public void addTransactionListsAll(List<TransactionList> transactionLists) {
        if (this.transactionListsAll == null) {
            this.transactionListsAll = new ArrayList<>();
        }
        this.transactionListsAll.addAll(transactionLists);
        this.transactionListsToShow = getTransactionsToShow();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder myViewHolder;
        View view = convertView;
        // A new row view is inflated only when there is no recycled one, and its holder is stored
        // in the view's tag so later binds skip the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_layout, parent, false);
            myViewHolder = new MyViewHolder(view);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        TransactionList transactionList = getItem(position);
        // A null item leaves the recycled view showing whatever it was last bound to.
        if (transactionList != null) {
            myViewHolder.bind(view, transactionList, position);
        }
        return view;
    }

    /**
     * Caches the child views of one wallet_layout row. It is a non-static inner class so bind can
     * use the adapter's activity, controller and lastClickTime.
     */
    private class MyViewHolder {
        View walletRoot;
        TextView trans_desc;
        TextView transTime;
        TextView balanceView;
        TextView payAmount;
        TextView commAmount;
        TextView transId;
        TextView walletAmount;
        TextView cardAmount;

        MyViewHolder(View view) {

            walletRoot = view.findViewById(R.id.walletRoot);
            this.trans_desc = view.findViewById(R.id.trans_desc);
            this.transTime = view.findViewById(R.id.trans_time);
            this.balanceView = view.findViewById(R.id.rem_amount);
            this.payAmount = view.findViewById(R.id.pay_amount);
            this.commAmount = view.findViewById(R.id.comm_amt);
            this.transId = view.findViewById(R.id.trans_id);
            this.walletAmount = view.findViewById(R.id.wallet_amount);
            this.cardAmount = view.findViewById(R.id.card_amount);
        }

        /**
         * Every field is set again on every bind, because a recycled view still carries the text,
         * colors, visibility and click listener of the row it showed before.
         */
        public void bind(View view, TransactionList transactionList, int position) {
            String balance = transactionList.transactions.getCurrent_bal();
            String transType = transactionList.transactions.getTrans_type();
            // Rows alternate colors: position 0 is gray, 1 is the light color, 2 is gray again,
            // and so on.
            if (position % 2 == 1) {
                walletRoot.setBackgroundColor(Color.parseColor("#FAF8FD"));
            } else {
                walletRoot.setBackgroundColor(Color.parseColor("#D3D3D3"));
            }
            // Credits (CR) are shown in green, labeled as added for a Recharge and earned
            // otherwise. Anything else uses the primary color, labeled as cash out for a Recharge
            // and fee otherwise.
            if (transType.equalsIgnoreCase("CR")) {
                if (transactionList.driverTransactions.getTrans_type().equalsIgnoreCase("Recharge")) {
                    this.payAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s42_added"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getAmount())));
                } else {

                    this.payAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_earned"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getAmount())));
                }
                this.payAmount.setTextColor(activity.getResources().getColor(R.color.green_wallet));
            } else {
                if (transactionList.driverTransactions.getTrans_type().equalsIgnoreCase("Recharge")) {
                    this.payAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s43_cash_out"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getAmount())));
                } else {

                    this.payAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_fee"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getAmount())));
                }
                this.payAmount.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            }
            // The card and wallet split is always filled in, but only a Subscription row makes it
            // visible further down. When driverTransactions is null, its visibility is left as it
            // was before.
            cardAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_r39_s9_card"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getCard_amt())));
            walletAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_r39_s9_wallet"), controller.formatAmountWithCurrencyUnit(transactionList.transactions.getWallet_amt())));

            // A negative balance is passed to the formatter as its absolute value with a "-"
            // prefix. For example, "-15.5" becomes 15.5 with "-". If the balance cannot be parsed,
            // the error is logged and the raw string is formatted instead.
            try {
                float bal = Float.parseFloat(balance);
                if (bal < 0f) {
                    balanceView.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_curr_bal"), controller.formatAmountWithCurrencyUnit(bal * -1f, "-")));
                } else {
                    balanceView.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_curr_bal"), controller.formatAmountWithCurrencyUnit(balance)));
                }
            } catch (Exception ee) {
                Log.e(TAG, "getView: " + ee.getMessage(), ee);
                balanceView.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_curr_bal"), controller.formatAmountWithCurrencyUnit(balance)));
            }

            this.transTime.setText(Utils.convertServerDateToAppLocalDate(transactionList.transactions.getCreated()));

            this.transId.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_id"), transactionList.transactions.getTransaction_id()));
            // Hidden by default on every bind, and shown again only for Trip rows. Otherwise a
            // recycled view would keep a commission from an earlier row.
            this.commAmount.setVisibility(View.GONE);
            if (transactionList.driverTransactions != null) {
                String transDescription = transactionList.driverTransactions.getTrans_description();
                // When the description is null, empty or the literal text "null", the transaction
                // type is used instead. The result is then used as a key for the localizer lookup.
                if (transDescription == null || transDescription.isEmpty()||transDescription.equalsIgnoreCase("null")) {
                    transDescription = transactionList.transactions.getTrans_type();
                }
                this.trans_desc.setText(Localizer.getLocalizerString(transDescription));
                // Subscription rows show the card and wallet split. Every other type hides it, and
                // Trip rows show the commission instead.
                if (transactionList.driverTransactions.getTrans_type().equalsIgnoreCase("Subscription")) {
                    walletAmount.setVisibility(View.VISIBLE);
                    cardAmount.setVisibility(View.VISIBLE);
                } else {
                    walletAmount.setVisibility(View.GONE);
                    cardAmount.setVisibility(View.GONE);
                    if (transactionList.driverTransactions.getTrans_type().equalsIgnoreCase("Trip")) {

                        // This adds the pay mode in parentheses to the text already set in
                        // payAmount above, so it must run after that earlier setText.
                        if (transType.equalsIgnoreCase("CR")) {
                            payAmount.setText(String.format("%s (%s)", payAmount.getText().toString(), Utils.getTextForTransType(transactionList.driverTransactions.getTrans_pay_mode())));
                        }
                        this.commAmount.setText(String.format(Locale.ENGLISH, "%s: %s", Localizer.getLocalizerString("k_27_s40_commission"), controller.formatAmountWithCurrencyUnit(transactionList.driverTransactions.getCommission_amt())));
                        this.commAmount.setVisibility(View.VISIBLE);
                    }
                }

                // Ignores clicks that follow the previous one within 2.5 seconds
                walletRoot.setOnClickListener(v -> {
                    // Example: with lastClickTime at 0, a click at time t is accepted. A click at
                    // t+2000 is dropped because 2000 is not more than 2500, and a click at t+3000
                    // is accepted. Only accepted clicks move lastClickTime forward.
                    boolean oneTimeClick = lastClickTime == 0;
                    long clickTime = Calendar.getInstance().getTimeInMillis();
                    if (lastClickTime != 0) {
                        oneTimeClick = ((clickTime - lastClickTime) > 2500);
                    }
                    if (!oneTimeClick) return;
                    lastClickTime = clickTime;

                    if (transactionList.driverTransactions != null) {
                        String trip_id = transactionList.driverTransactions.getTrip_id();
                        // A fetch is made only for a real trip id, skipping null, the text "null"
                        // and the empty string.
                        if (trip_id != null && !trip_id.equals("null") && !trip_id.equals("")) {
                            getTripByID(trip_id);
                        }
                    }
                });
            }
        }
    }

    // Fetches the trip details for the given id from the API and shows them.
    private void getTripByID(String tripId) {
        // A tap made while a request is still waiting is ignored, not queued.
        if (isLoading) {
            return;
        }
        // Without a logged-in driver there is no API key or driver id to send, so nothing is
        // fetched.
        if (controller.getLoggedDriver() == null) {

            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog=null;
        }
        // Set before enqueue, so any tap until a callback runs returns early at the isLoading
        // check.
        isLoading = true;
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        // Sends the logged driver's API key and driver id along with the trip id. On Android,
        // Retrofit runs enqueue callbacks on the main thread, so the views can be touched from
        // them.
        Call<ResponseBody> call = apiService.getTripById(controller.getLoggedDriver().getApiKey(), controller.getLoggedDriver().getDriverId(), tripId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The flag is cleared before the status is checked, so an error response also
                // allows a new tap.
                isLoading = false;
                if (response.isSuccessful()) {
                    try {
                        // A body that cannot be read or parsed is only logged, and no dialog or
                        // screen opens.
                        String responseString = response.body().string();
                        TripModel tripModel = new TripModel();
                        // The parse fills tripModel in place, and its boolean result decides
                        // whether anything is shown.
                        boolean status = TripModel.parseJsonWithTripModel(responseString, tripModel);
                        if (status) {
                            showTripDetails(tripModel);
                        }
                    } catch (Exception ee) {
                        Log.e(WalletAdapter.class.getSimpleName(), "onResponse: " + ee.getMessage(), ee);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isLoading = false;
            }
        });
    }

    // Shows the trip details in a dialog, or opens the delivery details page for deliveries.
    public void showTripDetails(TripModel tripModel) {
        // Returns quietly when there is no activity, no model or no trip inside the model.
        if (activity == null || tripModel == null || tripModel.trip == null) {
            return;
        }
        // Delivery trips (is_delivery "1") open DeliveryDetailsActivity with both the whole model
        // and its trip as extras, and no dialog is built. FLAG_ACTIVITY_NEW_TASK lets the start
        // work from a context outside an existing task.
        if (tripModel.trip.getIs_delivery().equalsIgnoreCase("1")) {
            Intent in = new Intent(activity, DeliveryDetailsActivity.class);
            in.putExtra("tripModel", tripModel);
            in.putExtra("trip", tripModel.trip);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(in);
        } else {
            Dialog dialog = new Dialog(activity);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.trip_details);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 90 percent of the screen: for example, 1080 by 2340 pixels gives 972 by 2106.
            DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
            int x = (int) (metrics.widthPixels * 0.90);
            int y = (int) (metrics.heightPixels * 0.90);
            dialog.getWindow().setLayout(x, y);

            Window window = dialog.getWindow();
            assert window != null;
            // The window ends up at full width and height, centered, because this size is set
            // after the 90 percent size above.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            // Fills the fixed labels first. The pickup and drop labels are written again further
            // down, with times added when they are available.
            setLocalizeStrings(dialog);

            BTextView msa_tv_pickup = dialog.findViewById(R.id.msa_tv_pickup);
            BTextView msa_tv_drop = dialog.findViewById(R.id.msa_tv_drop);
            SimpleDraweeView driverProfile = dialog.findViewById(R.id.driver_profile);
            TextView promo_amount = dialog.findViewById(R.id.promo_amount);
            TextView user_average_rating = dialog.findViewById(R.id.user_average_rating);
            TextView user_name = dialog.findViewById(R.id.user_name);
            TextView car_name = dialog.findViewById(R.id.car_name);
            RatingBar ratingBar = dialog.findViewById(R.id.ratingBar1);
            TextView tvDate = dialog.findViewById(R.id.detaildate);
            TextView tvStatus = dialog.findViewById(R.id.tripStatus);
            Log.e("tripStatus", "" + tripModel.tripStatus);
            TextView tvPickup = dialog.findViewById(R.id.detailpickup1);
            TextView tvDrop = dialog.findViewById(R.id.detaildrop1);
            TextView tvCost = dialog.findViewById(R.id.total_amount);
            final TextView tvDistance = dialog.findViewById(R.id.distance);
            final TextView tvTip = dialog.findViewById(R.id.tip);
            ImageView close = dialog.findViewById(R.id.close);
            BTextView passengerDetailsTv = dialog.findViewById(R.id.passenger_details);
            final TextView tvTax = dialog.findViewById(R.id.tax_amount1);
            View taxLay = dialog.findViewById(R.id.layoutTax);
            // The passenger details link appears when either the customer details or the trip
            // members are present.
            if (tripModel.trip.getTrip_customer_details() != null
            || tripModel.trip.getTrip_members()!=null) {
                passengerDetailsTv.setVisibility(View.VISIBLE);
                passengerDetailsTv.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
            } else {
                passengerDetailsTv.setVisibility(View.GONE);
            }
            passengerDetailsTv.setOnClickListener(v -> this.showPassengerDetails(tripModel));
            tvStatus.setText(Utils.getTextForStatus(tripModel.trip.getTrip_status(), tripModel.trip.getTrip_pay_status()));
            tvStatus.setTextColor(Utils.getTextColorForStatus(tripModel.trip.getTrip_status(), activity));

            // A cancelled trip hides the distance and the divider line that goes with it.
            boolean cancelStatus = Utils.isTripCancelled(tripModel.trip.getTrip_status());
            if (cancelStatus) {
                tvDistance.setVisibility(View.GONE);
                dialog.findViewById(R.id.disLine).setVisibility(View.GONE);
            }
            String taxAmount = null;
            // A positive tax is formatted as given. Zero, a negative value or text that cannot be
            // parsed all show a formatted "0". For example, "-2" shows 0.
            try {
                if (Double.parseDouble(tripModel.trip.getTrip_tax_amt()) > 0) {
                    taxAmount = this.controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_tax_amt());
                } else {
                    taxAmount = this.controller.formatAmountWithCurrencyUnit("0");
                }
                tvTax.setText(taxAmount);
            } catch (Exception ee) {
                taxAmount = this.controller.formatAmountWithCurrencyUnit("0");
                tvTax.setText(taxAmount);
            }

            final TextView tvWaitingTime = dialog.findViewById(R.id.tvWaitingTime);
            String wait_duration = tripModel.trip.getWait_duration();
            // The charge stays "0" when the trip has no extra charges object.
            String waitingCharges = "0";
            if (tripModel.trip.getExtraCharges() != null) {
                waitingCharges = tripModel.trip.getExtraCharges().getWaitCharges();
            }
            // A missing, empty or "null" duration shows 0 minutes with a zero charge. Otherwise
            // the duration must be whole minutes for Integer.parseInt. The plural label is used
            // above 1: for example, "3" shows the mins label and "1" shows the min label.
            if (wait_duration == null || wait_duration.equals("") || wait_duration.equalsIgnoreCase("null")) {
                tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", 0, Localizer.getLocalizerString("k_17_s4_min"), controller.formatAmountWithCurrencyUnit("0")));
            } else {
                tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", Integer.parseInt(wait_duration), (Integer.parseInt(wait_duration) > 1 ? Localizer.getLocalizerString("k_17_s4_mins") : Localizer.getLocalizerString("k_17_s4_min")), controller.formatAmountWithCurrencyUnit(waitingCharges)));
            }
            View lin = dialog.findViewById(R.id.lin);
            View droplay = dialog.findViewById(R.id.droplay);
            if (Utils.isDropAvailable(tripModel)) {
                lin.setVisibility(View.VISIBLE);
                droplay.setVisibility(View.VISIBLE);
            } else {
                lin.setVisibility(View.GONE);
                droplay.setVisibility(View.GONE);
            }
            TextView tollLabel = dialog.findViewById(R.id.toll_label);
            TextView tollCharges = dialog.findViewById(R.id.toll);

            float tip = Float.parseFloat(tripModel.trip.getTrip_tip());
            tvTip.setText(controller.formatAmountWithCurrencyUnit(tip));
            tollLabel.setText(Localizer.getLocalizerString("k_4_s11_toll_chrg"));
            tollCharges.setText(controller.formatAmountWithCurrencyUnit(tripModel.trip.getToll_charges()));
            final TextView tvSeats = dialog.findViewById(R.id.tvSeats);
            View layoutSeats = dialog.findViewById(R.id.layoutSeats);
            // The seats row is shown only for shared trips (is_share "1").
            if (tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                tvSeats.setText(String.format("%s", tripModel.trip.getSeats()));
                layoutSeats.setVisibility(View.VISIBLE);
            } else {
                layoutSeats.setVisibility(View.GONE);
            }
            final TextView tvTripHistoryServiceName = dialog.findViewById(R.id.tvTripHistoryServiceName);
            // This plain category name is replaced in every branch below.
            tvTripHistoryServiceName.setText(tripModel.trip.getCat_name());

            // Outstation shows the trip type with one-way or round-trip, then the category. Rental
            // shows the type with the package name, then the category. A non-shared trip shows the
            // type and the category. A shared trip shows the pool request label and the category,
            // and adds the master trip id when one is present.
            if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                String text = String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()), tripModel.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") : Localizer.getLocalizerString("k_1_s40_rnd_trp"), tripModel.trip.getCat_name());
                tvTripHistoryServiceName.setText(text);
            } else if (tripModel.trip.getTrip_type().equalsIgnoreCase("rental")) {
                String text = String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()), tripModel.trip.getPkg_cat_name(), tripModel.trip.getCat_name());
                tvTripHistoryServiceName.setText(text);
            } else {
                if (!tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                    String text = String.format("%s - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()), tripModel.trip.getCat_name());
                    tvTripHistoryServiceName.setText(text);
                } else {
                    if (tripModel.trip.getM_trip_idNull() != null) {
                        String text = String.format("%s - %s (%s #%s)", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripModel.trip.getCat_name(), Localizer.getLocalizerString("k_27_s40_id"), tripModel.trip.getM_trip_id());
                        tvTripHistoryServiceName.setText(text);
                    } else {
                        String text = String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripModel.trip.getCat_name());
                        tvTripHistoryServiceName.setText(text);
                    }
                }

            }
            // Looks up the name for the trip's category id in the cached category response. If
            // several categories match, the last match wins.
            String categoryId = tripModel.trip.getCategory_id();
            List<CategoryActors> carCatList = CategoryActors.parseCarCategoriesResponse(controller.pref.getCategoryResponse());
            String carname = "";
            for (CategoryActors carCategory : carCatList) {
                if (carCategory.getCategory_id().equals(categoryId)) {
                    carname = carCategory.getCat_name();
                }
            }
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            // An outstation round trip (is_oneway "0") with an end date shows the start, a
            // newline, the word "to" and the end. Every other case, including any exception while
            // formatting, shows only the start date.
            String date = tripModel.trip.getTrip_date();
            try {
                if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                    if (tripModel.trip.getIs_oneway().equalsIgnoreCase("0")) {
                        if (tripModel.trip.getTrip_end_date() != null) {
                            date = String.format("%s \n%s %s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()), Localizer.getLocalizerString("to"), Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_end_date()));
                        } else {
                            date = Utils.convertServerDateToAppLocalDateOnly(tripModel.trip.getTrip_date());
                        }
                    } else {
                        date = Utils.convertServerDateToAppLocalDateOnly(tripModel.trip.getTrip_date());
                    }
                } else {
                    date = Utils.convertServerDateToAppLocalDateOnly(tripModel.trip.getTrip_date());
                }
            } catch (Exception e) {
                date = Utils.convertServerDateToAppLocalDateOnly(tripModel.trip.getTrip_date());
            }
            tvDate.setText(date);
            // DecimalFormat "##.#" keeps at most one decimal place. For example, 4.0 shows "4" and
            // 4.56 shows "4.6".
            float userRating = Float.parseFloat(tripModel.user.getRating());
            user_average_rating.setText(new DecimalFormat("##.#").format(userRating));
            ratingBar.setRating(Float.parseFloat(tripModel.user.getRating()));
            user_name.setText(tripModel.user.getU_name());
            car_name.setText(String.format("%s (%s #%s)", tripModel.trip.getCat_name(), Localizer.getLocalizerString("k_8_s11_trip"), tripModel.trip.getTrip_id()));
            tvDistance.setText(this.controller.formatDistanceWithUnit(tripModel.trip.getTrip_distance()));
            // A negative driver commission is shown in red in place of the price. For example,
            // commission "-3.5" shows -3.5 in red, while commission "12" shows the trip pay
            // amount.
            Double price = Double.valueOf(tripModel.trip.getTrip_pay_amount());
            Double commission = Double.valueOf(tripModel.trip.getTrip_driver_commision());
            if (commission < 0) {
                tvCost.setTextColor(Color.RED);
                tvCost.setText(this.controller.formatAmountWithCurrencyUnit(String.valueOf(commission)));
            } else {
                tvCost.setText(this.controller.formatAmountWithCurrencyUnit(String.valueOf(price)));
            }

            // With no promo code (null, blank or "null"), a formatted zero is shown. Otherwise the
            // code is shown followed by the promo amount.
            if (tripModel.trip.getTrip_promo_code() == null || tripModel.trip.getTrip_promo_code().trim().length() == 0 || tripModel.trip.getTrip_promo_code().equals("null")) {
                promo_amount.setText(this.controller.formatAmountWithCurrencyUnit(String.valueOf(0)));
            } else {
                promo_amount.setText(String.format("%s %s", tripModel.trip.getTrip_promo_code(), this.controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_promo_amt())));
            }

            String onPickupLocation = "";
            String onDropLocation = "";

            // The actual pickup location is preferred when it is not blank, and the planned one is
            // used otherwise. Pickup notes go in front, so notes "Gate 2" and location "Main St"
            // show "Gate 2, Main St".
            if (tripModel.trip != null && tripModel.trip.getActual_from_loc() != null && tripModel.trip.getActual_from_loc().trim().length() != 0) {
                onPickupLocation = tripModel.trip.getActual_from_loc();
                if (tripModel.trip.getPickup_notes() != null) {
                    onPickupLocation = String.format("%s, %s", tripModel.trip.getPickup_notes(), tripModel.trip.getActual_from_loc());
                }
                tvPickup.setText(onPickupLocation);
            } else {
                onPickupLocation = tripModel.trip.getTrip_from_loc();
                if (tripModel.trip.getPickup_notes() != null) {
                    onPickupLocation = String.format("%s, %s", tripModel.trip.getPickup_notes(), tripModel.trip.getTrip_from_loc());
                }
                tvPickup.setText(onPickupLocation);
            }
            // The actual drop location is used when getActual_to_locNull returns non-null, and the
            // planned drop location otherwise.
            if (tripModel.trip != null && tripModel.trip.getActual_to_locNull() != null) {
                onDropLocation = tripModel.trip.getActual_to_loc();
                tvDrop.setText(onDropLocation);
            } else {
                onDropLocation = tripModel.trip.getTrip_to_loc();
                tvDrop.setText(onDropLocation);
            }

            // The time is added after " @ " only when the time conversion returns non-null and the
            // month-day form does not equal "nul". Otherwise just the label set earlier is shown.
            if (Utils.convertServerDateToAppLocalTime(tripModel.trip.getTrip_pickup_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripModel.trip.getTrip_pickup_time()).equalsIgnoreCase("nul")) {
                msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripModel.trip.getTrip_pickup_time()));
            } else {
                msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));
            }
            if (Utils.convertServerDateToAppLocalTime(tripModel.trip.getTrip_drop_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripModel.trip.getTrip_drop_time()).equalsIgnoreCase("nul")) {
                msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripModel.trip.getTrip_drop_time()));
            } else {
                msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop"));
            }
            // The image is loaded only when hasProfileImagePath returns true, and that path is
            // appended to the fixed base URL.
            if (tripModel.user.hasProfileImagePath()) {
                driverProfile.setImageURI("https://images.example/ver5.1/webservices/images/originals/" + tripModel.user.getUProfileImagePath());
            }

            final ImageView ivFareDetails = dialog.findViewById(R.id.ivFareDetails);

            TextView tvPayAmountLabel = dialog.findViewById(R.id.tvPayAmountLabel),
                    tvPayAmount = dialog.findViewById(R.id.tvPayAmount);
            // The amount paid always shows the trip price, even when the cost field above shows a
            // negative commission.
            tvPayAmountLabel.setText(Localizer.getLocalizerString("k_1_s8_amount_paid"));
            tvPayAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(price)));
            View payableLayout = dialog.findViewById(R.id.payableLayout);
            View oldFareLayout = dialog.findViewById(R.id.oldFareInfo);
            // WebService.check("e1") decides which fare block is visible, and exactly one of the
            // two is shown.
            if (WebService.check("e1")) {
                oldFareLayout.setVisibility(View.GONE);
                payableLayout.setVisibility(View.VISIBLE);
            } else {
                payableLayout.setVisibility(View.GONE);
                oldFareLayout.setVisibility(View.VISIBLE);
            }
            // The model is stored in the icon's tag and read back when it is clicked, then passed
            // to FareDetailsActivity under "tripHistory".
            ivFareDetails.setTag(tripModel);
            ivFareDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    TripModel model = (TripModel) view.getTag();

                    Intent in = new Intent(activity, FareDetailsActivity.class);
                    in.putExtra("tripHistory", model);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(in);
                }
            });

            // Shown only after every field has been filled in.
            dialog.show();

        }
    }
    // Recurring trips open the passengers page; other trips show the customer's name and phone in a dialog.
    private void showPassengerDetails(TripModel tripModel) {
        // Returns quietly when there is no model or trip.
        if (tripModel == null || tripModel.trip == null) {
            return;
        }
        // Recurring trips go to the passengers page instead of this dialog.
        if(tripModel.trip.getTrip_type().equalsIgnoreCase("recurring")){
            this.showPassengersPage(tripModel);
            return;
        }
        Dialog passengerDetails = new Dialog(this.activity);
        passengerDetails.setCancelable(true);
        passengerDetails.setContentView(R.layout.someone_else_dialog);
        TextView passengerTitle = passengerDetails.findViewById(R.id.passengerTitle);
        passengerTitle.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
        BTextView nameTv = passengerDetails.findViewById(R.id.passengerName);
        BTextView phoneTv = passengerDetails.findViewById(R.id.passengerMobile);
        String memberDetails = tripModel.trip.getTrip_customer_details();
        try {
            // A trip with members but no customer details shows the fields empty.
            JSONObject json = new JSONObject(memberDetails != null ? memberDetails : "{}");
            // Only the keys that are present fill their fields. Any other field keeps the text
            // from the layout.
            if (json.has("p_name")) {
                nameTv.setText(json.getString("p_name"));
            }
            if (json.has("p_phone")) {
                phoneTv.setText(json.getString("p_phone"));
            }
        } catch (JSONException e) {
            // Malformed JSON is printed, and the dialog still opens with whatever fields were
            // already filled.
            e.printStackTrace();
        }
        ((BTextView) passengerDetails.findViewById(R.id.passengerNameTv)).setText(Localizer.getLocalizerString("k_s3_passenger_name"));
        ((BTextView) passengerDetails.findViewById(R.id.passengerMobileTv)).setText(Localizer.getLocalizerString("k_s3_passenger_phone"));
        ImageView close = passengerDetails.findViewById(R.id.close_button);
        close.setOnClickListener(v -> {
            passengerDetails.dismiss();
        });
        ImageView callIv = passengerDetails.findViewById(R.id.ivCall);
        // Dials the number currently shown in the phone field. ACTION_DIAL opens the dialer
        // without placing the call. The resolveActivity check skips the start when no app can
        // handle the intent, which would otherwise throw ActivityNotFoundException.
        callIv.setOnClickListener(v -> {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneTv.getText().toString()));
            if (callIntent.resolveActivity(this.activity.getPackageManager()) != null) {
                this.activity.startActivity(callIntent);
            }
        });
        passengerDetails.show();
    }

    /**
     * Passes the trip members to PassengersActivity under "passengerData", with
     * FLAG_ACTIVITY_NEW_TASK like the other starts in this adapter.
     */
    public void showPassengersPage(TripModel tripModel) {
        Intent passengerIntent = new Intent(activity , PassengersActivity.class);
        passengerIntent.putExtra("passengerData" , tripModel.trip.getTrip_members());
        passengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(passengerIntent);
    }
    /**
     * Expects a dialog whose content view is already trip_details, because each label lookup here
     * must find its view.
     */
    private void setLocalizeStrings(Dialog dialog) {
        BTextView msa_tv_pickup = dialog.findViewById(R.id.msa_tv_pickup);
        BTextView msa_tv_drop = dialog.findViewById(R.id.msa_tv_drop);
        BTextView waiting_label = dialog.findViewById(R.id.waiting_label);
        BTextView promo_label = dialog.findViewById(R.id.promo_label);
        BTextView cost_label = dialog.findViewById(R.id.cost_label);
        BTextView tip_label = dialog.findViewById(R.id.tip_label);
        BTextView tax_mlabel = dialog.findViewById(R.id.tax_layout);
        msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));
        msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop"));
        waiting_label.setText(Localizer.getLocalizerString("k_3_s11_wait_time"));
        promo_label.setText(Localizer.getLocalizerString("k_4_s11_promo"));
        cost_label.setText(Localizer.getLocalizerString("k_7_s11_ride_cost"));
        tip_label.setText(Localizer.getLocalizerString("k_16_s8_tip"));
        tax_mlabel.setText(Localizer.getLocalizerString("k_6_s11_taxes"));
    }

    /**
     * Empties both lists in place and redraws. Because the full list may be the caller's own list,
     * that list is emptied too.
     */
    public void clear() {
        this.transactionListsAll.clear();
        this.transactionListsToShow.clear();
        notifyDataSetChanged();
    }

}
