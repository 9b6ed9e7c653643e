/*
 * Shows the driver's ongoing ride-sharing trips in a list inside the ride-sharing sheet. A refresh
 * runs when the view is created, or when a "refresh_request_list1" broadcast names page 0. It
 * reads the stored trip from AppData, asks the server for the trips grouped with it, and refills
 * tripHistoryList with only the ongoing ones. The broadcast receiver is registered on the
 * application object in onAttach and removed in onDetach, so those two calls must stay paired.
 */
package com.driver.hire_me.modules.rideSharingModule;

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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.TripMaster;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.model.AppData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideSharingCurrentTripFragment extends Fragment {

    private static final String TAG = "RSCTFragment";
    private Activity activity;
    public TextView listEmptyTxt;

    private RecyclerView listView;
    private ArrayList<TripModel> tripHistoryList;
    private Controller controller;
    /**
     * Set by onAttach from the host context or by setCallback, and handed to the adapter in
     * onViewCreated. Assigning it again later does not change the value the adapter already
     * received.
     */
    private RequestFragment.ClickListenerCallback mCallback;
    private RSTripListAdaptor adaptor;
    private static RideSharingCurrentTripFragment currentTripFragment;
    private TripMaster tripMaster;

    /**
     * Creates the shared fragment on the first call and returns that same object on every later
     * call, including to later sheets.
     */
    public static RideSharingCurrentTripFragment getInstance(){
        if(currentTripFragment==null)
            currentTripFragment=new RideSharingCurrentTripFragment();
        return currentTripFragment;
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view=inflater.inflate(R.layout.rsr_fragment_layout, container, false);

        listEmptyTxt = view.findViewById(R.id.list_empty_txt);

        listView=view.findViewById(R.id.req_listView);

        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Karla-Regular.ttf");

        controller = (Controller) Objects.requireNonNull(getActivity()).getApplicationContext();
        tripHistoryList = new ArrayList<>();

        // Returning true consumes every touch on the root, so no touch falls through to views
        // under the sheet.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Intercept touch event
                return true;
            }
        });

        // The same list object is passed here and is later cleared and refilled in place, never
        // reassigned. Changes are announced through notifyDataSetChanged.
        adaptor = new RSTripListAdaptor(activity, tripHistoryList, typeface, mCallback, RideSharingCurrentTripFragment.this);
        listView.setAdapter(adaptor);

        controller = (Controller) getActivity().getApplicationContext();

        refresh(false);
    }

    public void setCallback(RequestFragment.ClickListenerCallback cb) {
        mCallback = cb;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ClickListenerCallback; any other host fails to attach with a
        // ClassCastException naming the context.
        try {
            mCallback = (RequestFragment.ClickListenerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ClickListenerCallback");
        }
        Controller.getInstance().registerReceiver(requestPageChangedReceiver,new IntentFilter("refresh_request_list1"));
    }

    /**
     * Nothing but the adapter clear runs unless the app reports a visible activity and
     * onViewCreated has set controller. With a logged-in driver, the list is cleared and
     * refetched. Without one, it is emptied, the adapter is notified and the empty text is hidden.
     */
    public  void refresh(boolean showProgressDialog){
        if(adaptor!=null)
            adaptor.clear();
        if(Controller.isActivityVisible() && controller!=null ){
            if(controller!=null && controller.getLoggedDriver() != null)
            {
                tripHistoryList.clear();
                if(getActivity() != null)
                {
                    getMTrips();
                }
            }
            else
            {
                tripHistoryList.clear();
                if(adaptor != null)
                    adaptor.notifyDataSetChanged();
                listEmptyTxt.setVisibility(View.GONE);
            }
        }
    }

    private final BroadcastReceiver requestPageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1. Only page 0, the current-trips page, triggers a
            // refresh, so selecting the requests page leaves this list as it is.
            int page_index=intent.getIntExtra("page", -1);
            if(page_index==0)
                refresh(false);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        Controller.getInstance().unregisterReceiver(requestPageChangedReceiver);
    }

    /**
     * Without a stored trip, no request is made and the list stays as refresh left it.
     */
    private void getMTrips() {
        TripModel tripModel = AppData.getInstance(getContext()).getTripModel();
        if (tripModel != null && tripModel.trip != null){
            Map<String, String> dataSet = new HashMap<>();
            // A grouped m_trip_id takes precedence; a trip without one is looked up by its own
            // trip_id instead.
            if (tripModel.trip.getM_trip_idNull() != null){
                dataSet.put("m_trip_id", tripModel.trip.getM_trip_id());
            }else {
                dataSet.put("trip_id", tripModel.trip.getTrip_id());
            }
            // A failed call, or a response with no usable "response" key, changes nothing on
            // screen. JSON parse errors are only logged.
            ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(getContext(),dataSet,
                    "https://api.example/ver5.1/webservices/1.0.9/index.php/mtripapi/getmtrips", new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                    if (isSuccess) {
                        try {
                            JSONObject responseJson = new JSONObject(object.toString());
                            // The "response" field may be an object or an array. An object is
                            // parsed directly, and a non-empty array uses only its first element.
                            // Anything else, such as an empty array, sets tripMaster to null, so
                            // the empty state shows.
                            if (responseJson.has("response") && !responseJson.isNull("response")) {
                                if (responseJson.get("response") instanceof JSONObject) {
                                    tripMaster = TripMaster.parseTripMaster(responseJson.getJSONObject("response").toString());
                                } else if (responseJson.get("response") instanceof JSONArray && responseJson.getJSONArray("response").length() > 0) {
                                    tripMaster = TripMaster.parseTripMaster(responseJson.getJSONArray("response").getJSONObject(0).toString());
                                } else {
                                    tripMaster = null;
                                }
                                handleHistoryResponse();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getMTrips: "+e.getMessage(),e );
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the list from tripMaster, keeping only trips whose status Utils.isOngoingTrip
     * accepts. For example, three returned trips with one ongoing give a one-row list.
     */
    private void handleHistoryResponse() {
        tripHistoryList.clear();
        if (tripMaster != null && tripMaster.getTrips() != null) {
            for (int i = 0; i < tripMaster.getTrips().size(); i++) {
                TripModel tripModel = TripModel.parseJson(tripMaster.getTrips().get(i));
                if (tripModel.trip != null && Utils.isOngoingTrip(tripModel.trip.getTrip_status())) {
                    tripHistoryList.add(tripModel);
                }
            }
        }
        // An empty result hides the list and shows the waiting-for-requests text; otherwise the
        // list shows and the text hides.
        if(tripHistoryList.size()==0){
            listView.setVisibility(View.GONE);
            listEmptyTxt.setVisibility(View.VISIBLE);
            listEmptyTxt.setText(Localizer.getLocalizerString("k_52_s4_waiting_new_ride_req"));
        }else{
            listView.setVisibility(View.VISIBLE);
            listEmptyTxt.setVisibility(View.GONE);
        }
        // Any exception from notifying the adapter is printed and not rethrown.
        try {
            if(adaptor!=null){
                adaptor.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
