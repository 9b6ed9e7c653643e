/*
 * Lists the passengers of a trip and opens a read-only detail screen for any tapped row. The
 * passengers arrive as a serialized string in the "passengerData" extra. They are parsed into
 * Passenger objects once, when the adapter is built in onCreate.
 */
package com.driver.hire_me.modules.recurringModule;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.modules.recurringModule.adapter.PassengersAdapter;
import com.driver.hire_me.modules.recurringModule.model.Passenger;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;
import java.util.List;

public class PassengersActivity extends BaseCompatActivity {

    private Controller controller;
    private PassengersAdapter passengersAdapter;
    /**
     * Raw serialized passenger list from the intent. It must be read before getPassengers runs,
     * which happens when the adapter is constructed.
     */
    private String passengersData = null;

    private static final String TAG = PassengersActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passengers);
        controller = (Controller) getApplication();
        passengersData = getIntent().getStringExtra("passengerData");

        ((TextView)findViewById(R.id.textView14)).setText(Localizer.getLocalizerString("k_5_s40_psngrs"));

        RecyclerView rvPassengers = findViewById(R.id.rvPassengers);
        rvPassengers.setLayoutManager(new LinearLayoutManager(this));
        rvPassengers.setItemAnimator(new DefaultItemAnimator());
        rvPassengers.setAdapter(passengersAdapter = new PassengersAdapter(getPassengers(), this, false,  new PassengerSelectionListener() {
            // Selection is ignored here; this screen only reacts to taps.
            @Override
            public void onPassengerSelected(Passenger passenger) {
            }

            @Override
            public void onPassengerClicked(Passenger passenger) {
                // Hands the tapped passenger to AddPassengerActivity under "viewPassenger", the
                // key that activity reads back with getSerializableExtra.
                Intent intent = new Intent(PassengersActivity.this, AddPassengerActivity.class);
                intent.putExtra("viewPassenger" ,passenger);
                startActivity(intent);
            }
        }));

        findViewById(R.id.recancel).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Falls back to an empty list when parsing yields null, so the adapter always receives a
     * non-null list.
     */
    private List<Passenger> getPassengers() {
        List<Passenger> passengerList = Passenger.parseModelList(passengersData, Passenger.class);
        return passengerList == null ? new ArrayList<>() : passengerList;
    }
}
