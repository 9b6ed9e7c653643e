/*
 * Pages the logged-in driver's finished trips into a list. onCreate builds an empty adapter and a
 * scroll listener, and loadTrips asks the backend for one page, using the adapter's current row
 * count as the offset. The isLoading flag stops the scroll listener, which fires many times, from
 * starting a second request while one is out. Each reply either appends the parsed TripModels or
 * shows the backend's error. After every reply or failure, the empty-list text shows only when the
 * adapter holds no rows.
 */
package com.driver.hire_me.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.adaptor.CustomRiderAdapter;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's past trips (the main screen's menu opens it), newest first, through
 * CustomRiderAdapter: a page of getDataLimit() trips at a time, the next page when the list is
 * scrolled to its end and the adapter says there is more. A tap on a trip opens its details.
 */
public class TripHistoryActivity extends BaseCompatActivity {

    /** The statuses of trips that are over. */
    private static final String HISTORY_STATUSES = "completed,paid,cancel,paid_cancel,p_cancel_pickup,p_cancel_drop,driver_cancel";

    /**
     * Holds every trip loaded so far; its count is the offset of the next page, and getHasMore
     * decides whether another page is asked for.
     */
    private CustomRiderAdapter adapter;
    private TextView tvEmpty;
    /**
     * True from the start of a request until its reply or failure; while it is true, loadTrips
     * returns at once.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        findViewById(R.id.iv_history_back).setOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tv_history_empty);
        // The text is set here but stays in its layout state until the first reply decides whether
        // the list is empty.
        tvEmpty.setText(Localizer.getLocalizerString("k_1_s17_rests_nt_fnd"));
        ListView listView = findViewById(R.id.lv_trip_history);
        adapter = new CustomRiderAdapter(this, new ArrayList<>(), Typeface.createFromAsset(getAssets(), "Karla-Regular.ttf"));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for more when the last visible row reaches the end, e.g. 10 rows, first
                // visible 6, 4 visible: 6 + 4 = 10 >= 10, so the next page starts at offset 10.
                // The totalItemCount > 0 check keeps the empty list before the first reply from
                // firing a load.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && adapter.getHasMore()) {
                    loadTrips(adapter.getCount());
                }
            }
        });
        // The first page starts at offset 0; later pages come only from the scroll listener.
        loadTrips(0);
    }

    private void loadTrips(int offset) {
        Driver driver = ((Controller) getApplication()).getLoggedDriver();
        // With no logged-in driver, nothing is sent, isLoading stays false and no progress bar
        // shows.
        if (isLoading || driver == null) return;
        isLoading = true;
        showProgressBar();
        // Parameters in order: API key, driver id, the finished statuses, offset, page size from
        // the adapter, and "desc" for newest first.
        APIClient.getClient().create(APIInterface.class)
                .getAsignedTripRequestList(driver.getApiKey(), driver.getDriverId(), HISTORY_STATUSES,
                        String.valueOf(offset), String.valueOf(adapter.getDataLimit()), "desc")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideProgressBar();
                        try {
                            // The body can be read only once, so it is kept as text; a missing
                            // body becomes null and reaches the parser as the text "null".
                            String body = response.body() == null ? null : response.body().string();
                            CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + body);
                            if (cloudResponse.isStatus()) {
                                // Reached only when the status is true; each element of the
                                // "response" array is parsed from its own JSON text.
                                JSONArray trips = new JSONObject(body).getJSONArray("response");
                                ArrayList<TripModel> tripModels = new ArrayList<>();
                                for (int i = 0; i < trips.length(); i++) {
                                    tripModels.add(TripModel.parseJson(trips.getJSONObject(i).toString()));
                                }
                                adapter.addTrips(tripModels);
                            } else {
                                Toast.makeText(TripHistoryActivity.this, cloudResponse.getError(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reset after the try so that a parse failure still lets the next scroll
                        // to the end retry.
                        isLoading = false;
                        tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideProgressBar();
                        // The next scroll to the end asks again for the same offset, since the
                        // adapter's count is unchanged.
                        isLoading = false;
                        Toast.makeText(TripHistoryActivity.this, Localizer.getLocalizerString("k_8_s1_net_error"), Toast.LENGTH_LONG).show();
                        tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
