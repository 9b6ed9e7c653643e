/*
 * Declares the Retrofit endpoints the driver app calls for trip lists, single trips, deliveries,
 * categories, nearby users, driver location, OTP text messages and rider push notifications. Every
 * method is a POST whose inputs go only into the query string, never into a request body. Methods
 * returning Call<ResponseBody> hand the raw body to the caller to parse, while the typed returns
 * need a converter on the Retrofit instance that creates this interface. Retrofit leaves out any
 * @Query parameter passed as null, so callers can omit an optional filter by passing null.
 */
package com.driver.hire_me.webservice;

import com.driver.hire_me.model.CategoryResponse;
import com.driver.hire_me.webservice.model.LoginResponse;
import com.driver.hire_me.webservice.model.NearUserResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface APIInterface {

    /**
     * Open trip search that filters by category, city and status, with hours, lat, lng and miles
     * sent as the strings given; next_offset and limit select the page of results.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/gettrips")
    Call<ResponseBody> getTripRequestList(@Query("api_key") String apiKey,@Query("category_id") String categoryId,@Query(
            "hours") String hours,@Query("lat") String lat,@Query("lng") String lng,@Query("miles") String miles,@Query
            ("trip_status") String tripStatus,@Query("next_offset") String nextOffset,@Query("limit") String
            limit,@Query("city_id") String cityId);

    /**
     * Uses the same path as getTripRequestList and differs only in the query parameters sent:
     * driver_id and trip_status, with no paging.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/gettrips")
    Call<ResponseBody> getAsignedTripRequestList(@Query("api_key") String apiKey, @Query("driver_id") String driverId,
                                                 @Query("trip_status") String tripStatus);

    /**
     * Paged overload of the assigned-trip query: the page start goes out as offset, not
     * next_offset as in getTripRequestList, and sort_type is passed through unchanged.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/gettrips")
        Call<ResponseBody> getAsignedTripRequestList(@Query("api_key") String apiKey,@Query("driver_id") String
            driverId,@Query("trip_status") String tripStatus,@Query("offset") String next_offset,@Query("limit")String limit,@Query("sort_type") String sort_type);

    /**
     * Unlike the two-argument overload, this one adds driver_id, and its path differs from every
     * other gettrips path in one segment, so a change to the shared path needs a separate edit
     * here.
     */
    @POST("ver5.1/webservices/1.0.8/index.php/tripapi/gettrips")
    Call<ResponseBody> getTripById(@Query("api_key") String apiKey, @Query("driver_id") String driver_id, @Query("trip_id") String tripId);

    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/gettrips")
    Call<ResponseBody> getTripById(@Query("api_key") String apiKey, @Query("trip_id") String tripId);

    /**
     * Sends the coordinates as d_lat and d_lng to the same driver profile update path that
     * DeviceTokenService posts device details to, and reads the reply as LoginResponse.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?")
    Call<LoginResponse> updateDriverLocation(@Query("api_key") String apiKey, @Query("driver_id") String driverId , @Query("d_lat") String lat
    , @Query("d_lng") String lng);

    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/getpendingtrips")
    Call<ResponseBody> getPendingTrips(@Query("api_key") String apiKey, @Query("driver_id") String driverId,
                                                 @Query("limit") String limit );

    /**
     * Same query as getRevisedTrips without hours and is_share; omitting them this way has the
     * same effect as passing null to the longer overload, because Retrofit drops null query
     * values.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/getrevisedtrips")
    Call<ResponseBody> getRevisedTripsWitoutHours(@Query("api_key") String apiKey,@Query("category_id") String categoryId,
                                                  @Query("lat") String lat,@Query("lng") String lng,
                                                  @Query("miles") String miles, @Query("trip_status") String status,@Query("next_offset") String nextOffset,
                                                  @Query("limit") String limit,@Query("driver_id") String driverId);

    /**
     * The only revised-trip overload that sends is_share.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/getrevisedtrips")
    Call<ResponseBody> getRevisedTrips(@Query("api_key") String apiKey,@Query("category_id") String categoryId,@Query("hours") String hours,@Query("lat") String lat,
                                       @Query("lng") String lng,@Query("miles") String miles,@Query("trip_status") String status,
                                       @Query("next_offset") String nextOffset,@Query("limit") String limit,@Query("driver_id") String driverId,@Query("is_share") String isShare);

    @POST("ver5.1/webservices/1.0.9/index.php/tripapi/getrevisedtrips")
    Call<ResponseBody> getRevisedTrips(@Query("api_key") String apiKey,@Query("category_id") String categoryId,@Query("hours") String hours,@Query("lat") String lat, @Query("lng") String lng,
                                       @Query("miles") String miles, @Query("trip_status") String status,@Query("next_offset") String nextOffset,
                                       @Query("limit") String limit,@Query("driver_id") String driverId);

    @POST("ver5.1/webservices/1.0.9/index.php/deliveryapi/getdeliveries")
    Call<ResponseBody> getTripDeliveryResponseList(@Query("api_key") String apiKey, @Query("trip_id") String tripId);

    @POST("ver5.1/webservices/1.0.9/index.php/mtripapi/getmtrips")
    Call<ResponseBody> getMTripsMTripID(@Query("api_key") String apiKey, @Query("m_trip_id") String mTripId);

    /**
     * api_key is declared twice, so Retrofit appends two api_key parameters in argument order;
     * which one counts is decided by the server.
     */
    @POST("ver5.1/webservices/1.0.9/index.php/categoryapi/getcategories?")
    Call<CategoryResponse> getCategories(@Query("api_key") String apiKeyFirst, @Query("api_key") String apiKeySecond,
                                         @Query("city_key") String cityKey);

    @POST("ver5.1/webservices/1.0.9/index.php/userapi/getnearbyuserlists")
    Call<NearUserResponse> getNearUsers(@Query("api_key") String apiKey, @Query("lat") String lat, @Query("lng") String lng, @Query("miles") String miles);

    /**
     * The message text and phone number travel as the query parameters msg and ph, which Retrofit
     * URL-encodes.
     */
    @POST("ver5.1/webservices/tw_sms")
    Call<ResponseBody> sendOtp(@Query("msg") String message, @Query("ph") String phoneNumber);

    /**
     * Each map entry becomes one query parameter, and Retrofit throws on a null key or value in
     * the map. Call<Void> discards the response body, so the caller sees only the status.
     */
    @POST("ver5.1/webservices/push/RiderAndroidIosPushNotification.php")
    Call<Void> sendRiderNotrification(@QueryMap Map<String, String> params);
}
