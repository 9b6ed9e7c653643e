/*
 * Shows the logged driver's wallet transactions in a paged list. The first load and each
 * pull-to-refresh fetch from offset 0 and replace the rows. Each load-more advances the offset by
 * one page and appends the rows. The offset and hasMoreData fields are shared between the listener
 * callbacks and the request callback, and a short page ends further loading. A driver who is not
 * logged in is logged out before any request is made.
 */
package com.driver.hire_me.modules.walletModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.BaseModel;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The driver's wallet history, newest first, a page at a time (pull
 * to refresh, load more). A tap on a trip row shows the trip as WalletAdapter does; a tap on any
 * other row opens WalletDetails.
 */
public class WalletActivity extends BaseCompatActivity implements XListView.IXListViewListener {

    /**
     * Page size sent as "limit"; a page shorter than this means the server has no more rows.
     */
    private static final int LIMIT = 10;
    private Controller controller;
    private XListView lvWallet;
    private TextView tvNoResult;
    private WalletAdapter walletAdapter;
    /**
     * Index of the first row requested; it goes 0, 10, 20 as pages load and returns to 0 on
     * refresh.
     */
    private int offset = 0;
    /**
     * Set from the size of the last page and checked by onLoadMore before it asks for the next
     * one.
     */
    private boolean hasMoreData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // The application object is the Controller, which gives access to the logged driver.
        controller = (Controller) getApplicationContext();
        findViewById(R.id.recancel).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.textView14)).setText(Localizer.getLocalizerString("k_r39_s9_wallet"));
        tvNoResult = findViewById(R.id.tvNoResult);
        tvNoResult.setText(Localizer.getLocalizerString("k_1_s17_rests_nt_fnd"));
        lvWallet = findViewById(R.id.lvWallet);
        if (controller.getLoggedDriver() == null) {
            controller.forceLogout(this);
            // Returning here leaves the adapter and listener unset, so no request is made.
            return;
        }
        // An anonymous subclass adds a details tap to rows that have no trip.
        walletAdapter = new WalletAdapter(this, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The adapter's own tap handles rows with a trip; the others open their details.
                TransactionList transaction = getItem(position);
                String tripId = transaction.driverTransactions.getTrip_id();
                // A trip id counts as absent when it is null, empty, or the text "null".
                if (tripId == null || tripId.equals("") || tripId.equals("null")) {
                    row.findViewById(R.id.walletRoot).setOnClickListener(v -> openDetails(transaction));
                }
                return row;
            }
        };
        lvWallet.setAdapter(walletAdapter);
        lvWallet.setPullLoadEnable(true);
        lvWallet.setXListViewListener(this);
        getTransactions(false);
    }

    private void openDetails(TransactionList transaction) {
        Intent intent = new Intent(this, WalletDetails.class);
        intent.putExtra("transaction", transaction);
        startActivity(intent);
    }

    /** Loads the page at offset: a first load or refresh replaces the rows, a load-more adds them. */
    private void getTransactions(boolean isLoadMore) {
        if (!isLoadMore) {
            // Only the first load and refreshes show the blocking progress bar; load-more relies
            // on the list footer.
            showProgressBar();
        }
        Map<String, String> params = new HashMap<>();
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("driver_id", controller.getLoggedDriver().getDriverId());
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(LIMIT));
        WebServiceUtil.excuteRequestWithNoAlert(this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/transactionapi/gettransactions", (response, ok, error) -> {
            // Both list indicators stop on every reply, success or failure, so neither keeps
            // spinning.
            hideProgressBar();
            lvWallet.stopRefresh();
            lvWallet.stopLoadMore();
            // A reply counts only if the request succeeded and the parsed body reports status
            // true; anything else shows the error toast.
            if (ok && new ErrorJsonParsing().getCloudResponse(response.toString()).isStatus()) {
                List<TransactionList> page = BaseModel.parseResponseModelList(response.toString(), TransactionList.class);
                // With LIMIT 10, a page of 10 rows allows another load and a page of 7 ends
                // paging. If the total is an exact multiple of 10, the last load returns 0 rows.
                hasMoreData = page.size() == LIMIT;
                if (isLoadMore) {
                    walletAdapter.addTransactionListsAll(page);
                } else {
                    walletAdapter.setTransactionListsAll(page);
                }
            } else {
                Toast.makeText(this, Localizer.getLocalizerString("k_2_s18_errors"), Toast.LENGTH_SHORT).show();
            }
            // The empty-result text is updated after failures too, so it shows whenever the
            // adapter holds no rows.
            tvNoResult.setVisibility(walletAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void onRefresh() {
        // A refresh starts again from the first page, and the adapter's rows are replaced when it
        // returns.
        offset = 0;
        getTransactions(false);
    }

    @Override
    public void onLoadMore() {
        if (hasMoreData) {
            // The offset moves forward before the request, so it points at the page being fetched.
            offset += LIMIT;
            getTransactions(true);
        } else {
            // The footer is stopped here because no request will run to stop it.
            lvWallet.stopLoadMore();
            Toast.makeText(this, Localizer.getLocalizerString("k_74_s4_no_mre_data_avail"), Toast.LENGTH_SHORT).show();
        }
    }
}
