/*
 * Lists the logged-in driver's assigned trips in an XListView backed by AssignedTripListAdaptor.
 * Each onResume reloads the first page, and onLoadMore asks for the next page from the adaptor's
 * last offset. Both go through getAssignedTrips, which keeps at most one request in call and
 * cancels any earlier one. The JSON status and response array become TripModel rows for the
 * adaptor. showList then stops the list's spinners, sets whether more can load and shows the empty
 * message.
 */
package com.driver.hire_me.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.driver.hire_me.R;
import com.driver.hire_me.adaptor.AssignedTripListAdaptor;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's assigned (scheduled) trips, soonest first, ten a page: pull to refresh, load more,
 * and the row actions handed to the host's ClickListenerCallback.
 */
public class AsignedRequestFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Created once per fragment instance and used for every page request.
     */
    private final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
    private RequestFragment.ClickListenerCallback mCallback;
    private Controller controller;
    private XListView listView;
    private TextView listEmptyTxt;
    private AssignedTripListAdaptor adaptor;
    private Call<ResponseBody> call;

    public AsignedRequestFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback; otherwise attaching fails with a
            // message that names the context.
            mCallback = (RequestFragment.ClickListenerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ClickListenerCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assigned_layout, container, false);
        listView = view.findViewById(R.id.assigned_listView);
        listEmptyTxt = view.findViewById(R.id.assigned_empty_txt);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // The font is loaded from assets each time the view is created and handed to the adaptor
        // for its rows.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Karla-Regular.ttf");
        // Starts empty; rows arrive only from a response.
        adaptor = new AssignedTripListAdaptor(activity, new ArrayList<>(), typeface, mCallback, this);
        listView.setAdapter(adaptor);
        listView.setXListViewListener(this);
        listEmptyTxt.setText(Localizer.getLocalizerString("k_1_s17_rests_nt_fnd"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads the first page, which replaces the rows shown.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled call reaches onFailure with isCanceled true, which does nothing, so no
        // result lands on a paused screen.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * Reloads the first page; the host calls it after an assigned trip was taken, started or
     * cancelled.
     */
    public void refresh() {
        getAssignedTrips(0, false);
    }

    private void getAssignedTrips(int offset, boolean append) {
        // Nothing loads before the fragment is attached or while no driver is logged in.
        if (getActivity() == null || controller.getLoggedDriver() == null) {
            return;
        }
        // Only the newest request counts; the older one is cancelled, and its onFailure leaves
        // call alone.
        if (call != null) {
            call.cancel();
        }
        // Asks for the assigned trips from the given offset, with the adaptor's page size, in
        // ascending order.
        call = apiInterface.getAsignedTripRequestList(controller.getLoggedDriver().getApiKey(),
                controller.getLoggedDriver().getDriverId(), "assigned", String.valueOf(offset),
                String.valueOf(adaptor.getLimit()), "asc");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> response) {
                // The request is finished, so the next load does not cancel it.
                call = null;
                ArrayList<TripModel> page = new ArrayList<>();
                boolean ok = false;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject body = new JSONObject(response.body().string());
                        // The status must be OK in any case. The rows are parsed even when it is
                        // not, but are then kept only for a first page. A parse error keeps the
                        // rows read before it.
                        ok = "OK".equalsIgnoreCase(body.optString("status"));
                        JSONArray rows = body.optJSONArray("response");
                        // A missing response array gives an empty page.
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            page.add(TripModel.parseJson(rows.getJSONObject(i).toString()));
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A failed page keeps what is shown; an empty first page empties the list.
                if (ok || !append) {
                    adaptor.setTripList(page, append);
                }
                showList();
            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
                // A cancel comes from a newer request or from onPause, so leaving call untouched
                // keeps the newer request's reference.
                if (!c.isCanceled()) {
                    call = null;
                    showList();
                }
            }
        });
    }

    private void showList() {
        if (listView == null) {
            return;
        }
        // Both spinners are ended whichever kind of load ran.
        listView.stopRefresh();
        listView.stopLoadMore();
        // The footer stays only while the adaptor reports more pages.
        listView.setPullLoadEnable(adaptor.getHasMore());
        // The empty text shows only when the adaptor holds no rows.
        listEmptyTxt.setVisibility(adaptor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        getAssignedTrips(0, false);
    }

    @Override
    public void onLoadMore() {
        // The next page starts at the adaptor's last offset and is appended to the rows shown.
        getAssignedTrips(adaptor.getLastOffset(), true);
    }
}
