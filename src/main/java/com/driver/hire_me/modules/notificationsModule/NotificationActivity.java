/*
 * Shows the logged-in driver's notifications as a vertical list. onCreate connects the list to a
 * NotificationAdapter, which starts with an empty list. getNotification then posts the driver's id
 * and api key to the notification endpoint. On a successful reply it parses each entry of the
 * "response" array into a NotificationResponse and hands the new list to the adapter. A progress
 * dialog covers the request, and the back button closes the screen.
 */
package com.driver.hire_me.modules.notificationsModule;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseCompatActivity {

    private RecyclerView recyclerView;
    private NotificationAdapter notificationAdapter;
    /**
     * Starts empty so the adapter has something to draw before the request returns. The callback
     * replaces this reference rather than filling the original list.
     */
    ArrayList<NotificationResponse> notificationResponses = new ArrayList<>();

    private CustomProgressDialog progressDialog;
    private Controller controller;

    private ImageButton noti_Back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        recyclerView = findViewById(R.id.not_rec);
        noti_Back = findViewById(R.id.noti_Back);
        controller = (Controller) getApplicationContext();
        progressDialog = new CustomProgressDialog(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        // The application context passed here is what the adapter later uses to start the details
        // screen.
        notificationAdapter = new NotificationAdapter(notificationResponses, getApplicationContext(), this);
        recyclerView.setAdapter(notificationAdapter);

        noti_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        getNotification();
        setLocalizerString();
    }
    private void setLocalizerString(){

        ((TextView)findViewById(R.id.textView14)).setText(Localizer.getLocalizerString("k_15_s4_a1_notifications"));
    }


    private void getNotification() {
        // Without a logged driver the request cannot be built, so the session is ended before any
        // progress dialog is shown.
        if (controller.getLoggedDriver() == null){
            controller.forceLogout(this);
            return;
        }
        showProgressBar();
        HashMap<String, String> params = new HashMap<>();
        // Asks for notifications addressed to a driver, identified by to_id below.
        params.put("to_type","driver");

        params.put("to_id",controller.getLoggedDriver().getDriverId());
        params.put("api_key",controller.getLoggedDriver().getApi_key());



        WebServiceUtil.excuteRequestWithNoAlert(this, params, "https://api.backend.example/ver5.1/webservices/1.0.9/index.php/notificationapi/getnotification", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                // Hidden before isSuccess is checked, so the dialog is dismissed on both success
                // and failure.
                hideProgressBar();

                if (isSuccess) {
                    try {
                        // Reset before parsing, so a reply whose status is not "OK" still hands an
                        // empty list to the adapter and clears the screen. When the request itself
                        // fails this line is never reached and the old rows stay.
                        notificationResponses = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(object.toString());
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("response");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);

                                NotificationResponse notif = new NotificationResponse();

                                // Every key is read with getString, which throws JSONException
                                // when a key is absent. That skips the adapter update below, so
                                // one incomplete entry leaves the displayed list as it was.
                                notif.setId(jObj.getString("id"));
                                notif.setFrom_type(jObj.getString("from_type"));
                                notif.setTo_type(jObj.getString("to_type"));
                                notif.setFrom_id(jObj.getString("from_id"));
                                notif.setTo_id(jObj.getString("to_id"));
                                notif.setRef_type(jObj.getString("ref_type"));
                                notif.setRef_id(jObj.getString("ref_id"));
                                notif.setRef_status(jObj.getString("ref_status"));
                                notif.setTitle(jObj.getString("title"));
                                notif.setUrl(jObj.getString("url"));
                                notif.setMessage(jObj.getString("message"));
                                notif.setStatus(jObj.getString("status"));
                                notif.setCreated(jObj.getString("created"));

                                notificationResponses.add(notif);

                            }

                        }
                        // Runs after both an "OK" and a non-"OK" status, replacing the adapter's
                        // list and redrawing all rows.
                        notificationAdapter.setNotificationResponse(notificationResponses);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
