/*
 * Shows a paged list of ride-sharing trip requests for the logged-in driver, loaded from the
 * server when the view is created, on pull-to-refresh, and when a broadcast asks for page 1.
 * refresh() resets paging and checks the driver's availability and document verification before
 * calling getTripRequestList. getTripRequestList builds a Retrofit call from the driver's stored
 * location and the configured radius constant. handleHistoryResponse parses the reply into
 * tripHistoryList, which the adaptor shares, and switches between the list and the empty-state
 * text. The host activity must implement RequestFragment.ClickListenerCallback, which onAttach
 * checks and the adaptor receives.
 */
package com.driver.hire_me.modules.rideSharingModule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.DriverConstants;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideSharingRequestFragment extends Fragment {
    /**
     * Page size sent with every request; offSet is the start index and goes back to 0 on any
     * refresh that is not a load-more.
     */
    private final int limit = 10;
    private final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
    private ArrayList<TripModel> tripHistoryList;
    private SwipeRefreshLayout pullToRefresh;
    private RSRTripListAdaptor adaptor;
    private Activity activity;
    private Controller controller;
    private int offSet = 0;
    private RequestFragment.ClickListenerCallback mCallback;
    public TextView listEmptyTxt;
    private ListView listView;
    /**
     * Instance shared through getInstance; onDetach clears it only when it still points at this
     * fragment, so the next getInstance call builds a fresh one.
     */
    private static RideSharingRequestFragment requestFragment;

    public static RideSharingRequestFragment getInstance() {
        if (requestFragment == null) {
            requestFragment = new RideSharingRequestFragment();
        }
        return requestFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refresh skips the whole fetch while controller is null, so this must be set before the
        // first refresh in onViewCreated.
        controller = Controller.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        final View view = inflater.inflate(R.layout.fragment_layout, container, false);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        listEmptyTxt = view.findViewById(R.id.list_empty_txt);
        listView = view.findViewById(R.id.req_listView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Karla-Regular.ttf");
        tripHistoryList = new ArrayList<>();
        // Consuming every touch that reaches the root view means touches no child handles stop
        // here instead of reaching views behind the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The adaptor wraps the same tripHistoryList instance that handleHistoryResponse fills, so
        // notifyDataSetChanged is enough after parsing; mCallback was already set by onAttach,
        // which runs before this.
        adaptor = new RSRTripListAdaptor(activity, tripHistoryList, typeface, mCallback, this);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adaptor.clear();
                refresh(false);
            }
        });
        listView.setAdapter(adaptor);
        refresh(false);
    }

    public void setCallback(RequestFragment.ClickListenerCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Registered in onAttach for the "refresh_request_list1" action; a missing "page" extra reads
     * as -1, so only an explicit page 1 reloads the list.
     */
    private final BroadcastReceiver requestPageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int page = intent.getIntExtra("page", -1);
            if (page == 1) {
                refresh(false);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callback fails at attach time, with the context
            // named in the message.
            mCallback = (RequestFragment.ClickListenerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ClickListenerCallback");
        }
        // Registered on the application-wide Controller rather than the activity; onDetach
        // unregisters it, so the two calls must stay paired.
        Controller.getInstance().registerReceiver(requestPageChangedReceiver, new IntentFilter("refresh_request_list1"));
    }

    /**
     * With isLoadMore false the paging offset returns to 0 and the adaptor is emptied; with true
     * the current offSet is kept. The spinner is stopped at the end in both cases, while any
     * request started here is still in flight.
     */
    public void refresh(boolean isLoadMore) {
        if (!isLoadMore) {
            offSet = 0;
            if (null != adaptor) adaptor.clear();
        }
        if (Controller.isActivityVisible() && controller != null) {
            // Emptying the shared list before either branch means a driver who cannot receive
            // requests ends up with an empty list.
            tripHistoryList.clear();
            if (controller.getLoggedDriver() != null) {
                String driverAvailablility = controller.getLoggedDriver().getD_is_available();
                // For example, availability "2" with verified documents fetches from offSet, while
                // "0" or unverified documents go to cantMakeRequest.
                if ((driverAvailablility.equalsIgnoreCase("1") || driverAvailablility.equalsIgnoreCase("2")) &&
                        controller.getLoggedDriver().isDocVerified()) getTripRequestList(offSet, isLoadMore);
                else cantMakeRequest();
            } else cantMakeRequest();
        }
        if (null != pullToRefresh) pullToRefresh.setRefreshing(false);
    }

    /**
     * Stops the request notification sound, redraws the adaptor over the now-empty list and hides
     * the empty-state text.
     */
    private void cantMakeRequest() {
        Controller.getInstance().stopNotificationSound();
        if (adaptor != null) adaptor.notifyDataSetChanged();
        listEmptyTxt.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Controller.getInstance().unregisterReceiver(requestPageChangedReceiver);
        if (requestFragment == this) requestFragment = null;
    }

    /**
     * Returns without touching any view when the activity is gone, the constants are not loaded,
     * or either coordinate is missing or zero. The offSet parameter hides the field of the same
     * name.
     */
    public void getTripRequestList(int offSet, boolean isLoadMore) {
        if (getActivity() != null) {
            Controller controller = (Controller) getActivity().getApplication();
            if (controller.getConstantsList() != null && controller.getConstantsList().size() > 0) {
                String cat_id = controller.getLoggedDriver().getCategory_id();
                String latitude = controller.pref.getDriver_Lat();
                String longitude = controller.pref.getDriver_Lng();
                // Double.valueOf throws NumberFormatException on non-numeric text; a coordinate of
                // exactly 0 is treated as having no location.
                if (latitude != null && Double.valueOf(latitude) != 0 && longitude != null && Double.valueOf(longitude) != 0) {
                    String radius = "";
                    // The last constant with key "driver_radius" wins; if none matches, radius
                    // stays an empty string.
                    for (DriverConstants constants : controller.getConstantsList()) {
                        if (constants.getCkey().equalsIgnoreCase("driver_radius"))
                            radius = constants.getCvalue();
                    }
                    String api_key = controller.getLoggedDriver().getApiKey();

                    Call<ResponseBody> request = apiInterface.getRevisedTrips(api_key, cat_id, "1", latitude, longitude, radius, "request", String.valueOf(offSet), String.valueOf(limit), controller.getLoggedDriver().getDriverId(), "1");
                    // The pending call is stored on the controller; both callbacks reset it to
                    // null once it finishes.
                    controller.setRequestTripResuest(request);
                    request.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            controller.setRequestTripResuest(null);
                            if (response.isSuccessful()) {
                                try {
                                    // Reading the body can throw IOException; that case is routed
                                    // to onFailure so the same retry message appears.
                                    handleHistoryResponse(response.body().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    onFailure(call, e);
                                }
                            } else {
                                onFailure(call, new IOException(response.message()));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            controller.setRequestTripResuest(null);
                            // A cancelled call leaves the list and text untouched; any other
                            // failure hides the list and shows the try-again message.
                            if (!call.isCanceled()) {
                                listView.setVisibility(View.GONE);
                                listEmptyTxt.setVisibility(View.VISIBLE);
                                listEmptyTxt.setText(Localizer.getLocalizerString("k_10_s3_plz_try_again"));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the list only when "response" is a JSON array. A missing key or other JSON error is
     * caught, leaving whatever had been added before the error. Other value types leave the list
     * as refresh emptied it.
     */
    private void handleHistoryResponse(String responseString) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(responseString);
            if (jsonResponse.get("response") instanceof JSONArray) {
                JSONArray jsonArray = jsonResponse.getJSONArray("response");
                tripHistoryList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    TripModel trip = TripModel.parseJson(jsonArray.getJSONObject(i).toString());
                    tripHistoryList.add(trip);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty result, including a failed parse, shows the waiting-for-requests message in
        // place of the list.
        if (tripHistoryList.size() == 0) {
            listView.setVisibility(View.GONE);
            listEmptyTxt.setVisibility(View.VISIBLE);
            listEmptyTxt.setText(Localizer.getLocalizerString("k_52_s4_waiting_new_ride_req"));
        } else {
            listView.setVisibility(View.VISIBLE);
            listEmptyTxt.setVisibility(View.GONE);
        }
        try {
            // The list was changed before this call, so the adaptor is told to redraw from the
            // shared list.
            if (null != adaptor) adaptor.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
