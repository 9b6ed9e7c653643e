/*
 * Translates a trip status string into one call on a registered TripControllerCallBack.
 * handleTripResponse checks the server reply through ErrorJsonParsing and fills the shared
 * TripModel in place with TripModel.parseJsonWithTripModel. It then dispatches the status and
 * finally reports the model as valid. setTripControllerCallBack must run before any dispatch,
 * because every branch calls the callback without a null check.
 */
package com.driver.hire_me.webservice.controller;

import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.model.TripModel;

public class TripController {


    /**
     * Mutated in place by parsing and by both dispatchers, so the object returned by getTripModel
     * reflects every update.
     */
    private final TripModel tripModel;
    private TripControllerCallBack tripControllerCallBack;

    public TripController(TripModel tripModel) {
        this.tripModel = tripModel;
    }

    /**
     * Stores the argument in tripModel.tripStatus but branches on tripModel.trip's own status,
     * compared case-insensitively. For example, "PAID" and "completed" both reach onTripEnd, and
     * "paid_cancel" reaches onTripCancel. "expired" reports the error text "expired", and any
     * unlisted value reports "Couldn't fetch response".
     */
    public void setChnageTripStatus(String status) {

        tripModel.tripStatus = status;


        if (tripModel.trip.getTrip_status().equalsIgnoreCase("request")) {

            tripControllerCallBack.onTripRequest(tripModel);

        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("arrive")) {

            tripControllerCallBack.onTripArrive(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("accept")) {

            tripControllerCallBack.onTripAccept(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("begin")) {

            tripControllerCallBack.onTripBegin(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("completed") ||
                tripModel.trip.getTrip_status().equalsIgnoreCase("paid")) {

            tripControllerCallBack.onTripEnd(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("p_cancel_drop")) {

            tripControllerCallBack.onTripDriverCancelAtDrop(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("cancel") ||
                tripModel.trip.getTrip_status().equalsIgnoreCase("paid_cancel")) {

            tripControllerCallBack.onTripCancel(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("p_cancel_pickup")) {

            tripControllerCallBack.onTripDriverCancelAtPickup(tripModel);


        } else if (tripModel.trip.getTrip_status().equalsIgnoreCase("expired")) {

            tripControllerCallBack.onTripError("expired");
        } else {

            tripControllerCallBack.onTripError("Couldn't fetch response");
        }


    }


    /**
     * Same mapping as setChnageTripStatus, but it branches on the argument itself, so it works
     * without a parsed trip. A null status throws NullPointerException at the first comparison.
     */
    public void setChnageTripStatusLocal(String status) {

        tripModel.tripStatus = status;


        if (status.equalsIgnoreCase("request")) {

            tripControllerCallBack.onTripRequest(tripModel);

        } else if (status.equalsIgnoreCase("arrive")) {

            tripControllerCallBack.onTripArrive(tripModel);


        } else if (status.equalsIgnoreCase("accept")) {

            tripControllerCallBack.onTripAccept(tripModel);


        } else if (status.equalsIgnoreCase("begin")) {

            tripControllerCallBack.onTripBegin(tripModel);


        } else if (status.equalsIgnoreCase("completed") ||
                status.equalsIgnoreCase("paid")) {

            tripControllerCallBack.onTripEnd(tripModel);


        } else if (status.equalsIgnoreCase("p_cancel_drop")) {

            tripControllerCallBack.onTripDriverCancelAtDrop(tripModel);


        } else if (status.equalsIgnoreCase("cancel") ||
                status.equalsIgnoreCase("paid_cancel")) {

            tripControllerCallBack.onTripCancel(tripModel);


        } else if (status.equalsIgnoreCase("p_cancel_pickup")) {

            tripControllerCallBack.onTripDriverCancelAtPickup(tripModel);


        } else if (status.equalsIgnoreCase("expired")) {

            tripControllerCallBack.onTripError("expired");
        } else {

            tripControllerCallBack.onTripError("Couldn't fetch response");
        }


    }


    public TripModel getTripModel() {
        return tripModel;
    }

    public void setTripControllerCallBack(TripControllerCallBack tripControllerCallBack) {
        this.tripControllerCallBack = tripControllerCallBack;
    }

    /**
     * Concatenating with "" turns a null response into the text "null" rather than passing null to
     * the parser. A server-side failure forwards cloudResponse.getError(), and a reply the model
     * cannot parse reports "Couldn't fetch response".
     */
    public void handleTripResponse(String response) {


        CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);


        if (cloudResponse.isStatus()) {


            if (TripModel.parseJsonWithTripModel(response, tripModel)) {

                // Fires the status-specific callback first, so listeners see onTripResponseValid
                // only after the matching state handler has run.
                setChnageTripStatus(tripModel.tripStatus);

                tripControllerCallBack.onTripResponseValid(tripModel);


            } else {

                tripControllerCallBack.onTripError("Couldn't fetch response");
            }


        } else {


            tripControllerCallBack.onTripError(cloudResponse.getError());
        }


    }


    /**
     * Each dispatch calls exactly one of the status methods or onTripError. onTripResponseValid is
     * called only from handleTripResponse, after a successful parse.
     */
    public interface TripControllerCallBack {


        void onTripResponseValid(TripModel tripModel);

        void onTripRequest(TripModel tripModel);

        void onTripArrive(TripModel tripModel);

        void onTripAccept(TripModel tripModel);

        void onTripBegin(TripModel tripModel);

        void onTripEnd(TripModel tripModel);

        void onTripError(String msg);

        void onTripDriverCancelAtDrop(TripModel tripModel);

        void onTripCancel(TripModel tripModel);

        void onTripDriverCancelAtPickup(TripModel tripModel);


    }
}
