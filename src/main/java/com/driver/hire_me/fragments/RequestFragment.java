/*
 * Shows the driver's incoming trip requests in a list and keeps it current by polling, from
 * onResume until onPause, through a RepeatTimerManager built with 30000. Each reload goes through
 * refresh, which checks the logged driver's availability and document status before
 * getTripRequestList sends one Retrofit call. That call is stored on Controller while in flight.
 * The reply is parsed into tripHistoryList, minus trips the driver rejected, and the adaptor is
 * notified. Broadcast receivers registered in onAttach and removed in onDetach also trigger
 * reloads. The host activity must implement ClickListenerCallback.
 */
package com.driver.hire_me.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.driver.hire_me.R;
import com.driver.hire_me.adaptor.TripListAdaptor;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.model.DriverConstants;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.RepeatTimerManager;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Static shared instance; onDetach clears it only when it still points at the detaching
     * fragment.
     */
    private static RequestFragment requestFragment;
    /**
     * Shown in place of the list when a reload yields no requests.
     */
    public TextView listEmptyTxt;
    private Activity activity;
    private ListView listView;
    private TripListAdaptor adaptor;
    private Controller controller;
    /**
     * The same list object is handed to the adaptor, so clearing or filling it and then calling
     * notifyDataSetChanged is how the view changes.
     */
    private ArrayList<TripModel> tripHistoryList;
    /**
     * Page size sent with every request.
     */
    private final int limit = 10;
    private SwipeRefreshLayout pullToRefresh;
    private final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
    /**
     * Start of the requested page. refresh(false) resets it to 0 and onLoadMore advances it.
     */
    private int offSet = 0;
    /**
     * Set by the cast in onAttach or by setCallback. It is passed to the adaptor in onViewCreated,
     * so it must be set before then.
     */
    private ClickListenerCallback mCallback;
    private boolean isFirstTime = false;

    /**
     * A single shared instance is returned until it is detached from its activity; the next call
     * then makes a new one, so no destroyed activity stays referenced.
     */
    public static RequestFragment getInstance() {
        if (requestFragment == null)
            requestFragment = new RequestFragment();
        return requestFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getInstance();
    }

    public final RepeatTimerManager repeatTimerManager = new RepeatTimerManager(new RepeatTimerManager.RepeatTimerManagerCallBack() {
        @Override
        public void onRepeatPerfrom() {
            // Skipped while detached. Otherwise the work is posted to the UI thread because
            // refresh touches views.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isFirstTime) {
                            repeatTimer();
                            isFirstTime = false;
                        }else {
                            // refresh(false) resets the offset, so each poll reloads the first
                            // page.
                            refresh(false);
                        }
                    }
                });
            }
        }

        @Override
        public void onStopRepeatPerfrom() {
            // Cancels and forgets the in-flight request, so the in-flight check in
            // getTripRequestList does not block the next poll. The cancelled call then reaches
            // onFailure.
            if (controller.getRequestTripResuest() != null) {
                controller.getRequestTripResuest().cancel();
                controller.setRequestTripResuest(null);
            }
        }
    }, 30000);

    public RequestFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the fragment is resumed. onPause stops it, and repeatTimer
        // re-arms only a running manager.
        repeatTimerManager.startRepeatCall();
    }

    @Override
    public void onPause() {
        super.onPause();
        repeatTimerManager.stopRepeatCall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onViewCreated, which loads the font from this activity's assets.
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_layout, container, false);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        listEmptyTxt = view.findViewById(R.id.list_empty_txt);
        listView = view.findViewById(R.id.req_listView);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Karla-Regular.ttf");
        tripHistoryList = new ArrayList<>();
        // Returning true consumes touches that reach the root view, so they are not passed to
        // views beneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // mCallback must already be set here, because the adaptor receives its value now.
        adaptor = new TripListAdaptor(activity, tripHistoryList, typeface, mCallback, this);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe empties the visible list before the first page is fetched again.
                adaptor.clear();
                refresh(false);
            }
        });
        listView.setAdapter(adaptor);
    }

    public void setCallback(ClickListenerCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ClickListenerCallback. Otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            mCallback = (ClickListenerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ClickListenerCallback");
        }
        // Registered here and unregistered in onDetach, so each attach pairs with one detach.
        Controller.getInstance().registerReceiver(availabilityChangedReceiver, new IntentFilter("AVAILABILITY_CHANGED_RECEIVER"));
        Controller.getInstance().registerReceiver(requestPageChangedReceiver, new IntentFilter("refresh_request_list"));
    }

    /**
     * Reloads unless the driver may not receive requests. A load-more call keeps offSet and
     * adaptor contents. A fresh call resets offSet to 0 and clears the adaptor.
     */
    public void refresh(boolean isLodeMore) {

        if (!isLodeMore) {
            offSet = 0;
            if (adaptor != null) adaptor.clear();
        }
        if(controller != null) {
            // Fetches only if d_is_available equals "1" or "2", ignoring case, and documents are
            // verified. For example, "2" with verified documents fetches, while "0" takes the else
            // branch.
            if (controller.getLoggedDriver() != null &&
                    controller.getLoggedDriver().getD_is_available() != null && (controller.getLoggedDriver().getD_is_available().equalsIgnoreCase("1") || controller.getLoggedDriver().getD_is_available().equalsIgnoreCase("2")) && controller.getLoggedDriver().isDocVerified()) {
                // Cleared on load-more too, so after a reply the list holds only the page at
                // offSet.
                tripHistoryList.clear();
                getTripRequestList(offSet, isLodeMore);
            } else {
                // Not allowed to receive requests: the list is emptied, the notification sound
                // stops, the empty text is hidden, and polling goes on.
                tripHistoryList.clear();
                Controller.getInstance().stopNotificationSound();
                if (adaptor != null)
                    adaptor.notifyDataSetChanged();
                listEmptyTxt.setVisibility(View.GONE);
                repeatTimer();
            }
        }else {
            repeatTimer();
        }
        // Stops the spinner as soon as the request is sent, not when the reply arrives.
        if (pullToRefresh != null)
            pullToRefresh.setRefreshing(false);
    }


    /**
     * Actions the host activity performs for list items; the instance is handed to
     * TripListAdaptor.
     */
    public interface ClickListenerCallback {
        void onRejectTrip(final TripModel mTripModel, Fragment fragment);

        void onAcceptTrip(TripModel tripModel, Fragment fragment);

        void onAcceptRSTrip(TripModel tripModel);
        void onRejectTripLater(final TripModel mTripModel, Fragment fragment);

        void onCurrentTripChange(TripModel tripModel);

        void onCallPassenger(String phoneNumber, String name);

        void onTripDetail(TripModel mTripModel);

        void showPassengersPage(TripModel tripModel);

        void viewOnMap(String title, String tripId, LatLng src_location, LatLng dest_location, boolean isForPickup);

        void viewOnMap(String title, String tripId, LatLng location, boolean isForPickup);

        void showDeliveryDetails(TripModel mTripModel);

        void showProgress();
        void onViewRecurringTrip(TripModel mTripModel);
        void onAssignRecurringTrip(TripModel mTripModel, Fragment fragment);
        void onCallRider(TripModel mTripModel);
        void onAssignTrip(TripModel mTripModel, Fragment fragment);
        void onCancelAssignedTrip(TripModel mTripModel, Fragment fragment);
        void onAcceptAssignedTrip(TripModel mTripModel, Fragment fragment);


    }

    @Override
    public void onDetach() {
        super.onDetach();
        Controller.getInstance().unregisterReceiver(availabilityChangedReceiver);
        Controller.getInstance().unregisterReceiver(requestPageChangedReceiver);
        // Comparing with this keeps a newer instance made by getInstance from being dropped.
        if (requestFragment == this) requestFragment = null;
    }

    /**
     * Any availability broadcast reloads the first page.
     */
    private final BroadcastReceiver availabilityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(false);
        }
    };

    private final BroadcastReceiver requestPageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to -1, so only an explicit page 0 reloads. A page value of 1 is
            // ignored.
            int page = intent.getIntExtra("page", -1);
            if (page == 0)
                refresh(false);
        }
    };


    /**
     * Each guard that fails (no constants, a zero or missing location, a request already in
     * flight) just re-arms the timer, so the fetch is tried again on a later tick.
     */
    public void getTripRequestList(int off_Set, boolean isLodeMore) {
        if (getActivity() != null) {

            if (controller.getConstantsList() == null || controller.getConstantsList().size() <= 0) {
                repeatTimer();
                return;
            }
            String categoryIdListStr = controller.getLoggedDriver().getCategory_id();

            final String latitude = controller.pref.getDriver_Lat();
            final String longitude = controller.pref.getDriver_Lng();

            // For example, a stored latitude of "0.0" parses to 0, so no request is sent until a
            // real location is saved.
            if (latitude == null || Double.valueOf(latitude) == 0 || longitude == null || Double.valueOf(longitude) == 0) {
                repeatTimer();
                return;
            }

            // Only one request may be in flight. The stored call is cleared in onResponse, in
            // onFailure or by onStopRepeatPerfrom.
            if (controller.getRequestTripResuest() != null) {
                repeatTimer();
                return;
            }


            // Radius taken from the "driver_radius" constant. The last match wins, and the value
            // stays empty if no constant matches.
            String accuracy = "";
            for (DriverConstants driverConstants : controller.getConstantsList()) {
                if (driverConstants.getCkey().equalsIgnoreCase("driver_radius")) {
                    accuracy = driverConstants.getCvalue();
                }
            }
            Call<ResponseBody> apicall = apiInterface.getRevisedTripsWitoutHours(controller.getLoggedDriver().getApiKey(), categoryIdListStr, latitude, longitude, accuracy, "request", String.valueOf(off_Set), String.valueOf(limit), controller.getLoggedDriver().getDriverId());
            // Stored so the in-flight check and onStopRepeatPerfrom can see and cancel this call.
            controller.setRequestTripResuest(apicall);
            apicall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Clearing the marker first lets the next tick send a new request.
                    if (controller.getRequestTripResuest() != null) {
                        controller.setRequestTripResuest(null);
                    }
                    // For a non-successful response the body is not read. Only the timer is
                    // re-armed.
                    if (response.isSuccessful()) {
                        try {
                            handleHistoryResponse(response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    repeatTimer();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Only a cancelled call, such as one from onStopRepeatPerfrom, hides the list.
                    // Other failures leave the views as they were.
                    if(call.isCanceled()){
                        listView.setVisibility(View.GONE);
                        listEmptyTxt.setVisibility(View.VISIBLE);
                    }
                    if (controller.getRequestTripResuest() != null) {
                        controller.setRequestTripResuest(null);
                    }
                    repeatTimer();
                }
            });
        }
    }

    /**
     * Re-arms the next poll only while the manager runs, so replies that arrive after onPause do
     * not restart polling.
     */
    private void repeatTimer() {
        if (repeatTimerManager.isRunning()) {
            repeatTimerManager.setTimerForRepeat();
        }
    }

    /**
     * The reply must hold "response" as a JSONArray. If the key is missing, the JSONException is
     * caught and the list keeps its earlier contents. Empty-state views and the adaptor are
     * updated in every case.
     */
    private void handleHistoryResponse(String str) {
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.get("response") instanceof JSONArray) {
                JSONArray jsonArray = jsonObj.getJSONArray("response");
                tripHistoryList.clear();
                String rejectedTripIDs = controller.pref.getRejectedTrip();
                String[] rejectedIds = null;
                // Rejected IDs are stored comma-separated. For example, "12,15" splits into "12"
                // and "15", and trip 15 is then skipped. Parts are not trimmed, so " 15" would not
                // match.
                if (rejectedTripIDs != null && rejectedTripIDs.trim().length() != 0) {
                    rejectedIds = rejectedTripIDs.split(",");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final TripModel mTripModel = TripModel.parseJson(jsonObject.toString());

                    // Skip trips the driver has already rejected
                    boolean isAdd = true;
                    if(rejectedIds != null) {
                        for (String rid : rejectedIds) {
                            if (rid.equals(mTripModel.trip.getTrip_id())) {
                                Log.e("rid", "" + rid);
                                Log.e("tid", "" + rid);
                                isAdd = false;
                                break;
                            }
                        }
                    }
                    if(isAdd){
                        Log.e("tripId", "" + mTripModel.trip.getTrip_id());
                        tripHistoryList.add(mTripModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No requests left after filtering: the localized waiting text replaces the list.
        if (tripHistoryList.size() == 0) {
            listView.setVisibility(View.GONE);
            listEmptyTxt.setVisibility(View.VISIBLE);
            listEmptyTxt.setText(Localizer.getLocalizerString("k_52_s4_waiting_new_ride_req"));
        } else {
            listView.setVisibility(View.VISIBLE);
            listEmptyTxt.setVisibility(View.GONE);
        }

        try {
            if (adaptor != null)
                adaptor.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * XListView's pull-to-refresh reloads from the first page.
     */
    @Override
    public void onRefresh() {
        this.refresh(false);

    }

    @Override
    public void onLoadMore() {
        // refresh(true) skips the offset reset, so the request uses the advanced offSet.
        adaptor.clear();
        // Advances by limit. From offset 0 the next page requests offset 10, then 20.
        this.offSet = this.offSet + limit;
        this.refresh(true);
    }
}
