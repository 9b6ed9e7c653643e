/*
 * Shows the logged-in driver's average rating in a star bar, with the number of ratings beside it,
 * both read from the driver record held by the Controller singleton. The back button closes the
 * screen, and button1 shows the bar's current value in a toast.
 */
package com.driver.hire_me.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.model.Driver;

import java.util.Objects;

public class RatingActivity extends BaseCompatActivity {

    private RatingBar ratingbar1;
    private TextView ratingCount;
    private CustomProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.star_rating_layout);
        dialog = new CustomProgressDialog(RatingActivity.this);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Karla-Regular.ttf");
        ratingbar1 = findViewById(R.id.ratingBar1);
        TextView rating = findViewById(R.id.tv_rating);
        rating.setTypeface(typeface);
        Button button1 = findViewById(R.id.button1);
        ImageView back_btn = findViewById(R.id.back_btn);
        ratingCount = findViewById(R.id.rating_count);


        // Click and focus are turned off on the bar, so its value is set only from the driver
        // record below.
        ratingbar1.setClickable(false);
        ratingbar1.setFocusable(false);
        Driver mLoggedDriver = Controller.getInstance().getLoggedDriver();
        // Throws NullPointerException if no driver is logged in, so the screen fails at once
        // instead of drawing an empty rating.
        Objects.requireNonNull(mLoggedDriver);
        String ratingStr = mLoggedDriver.getD_rating();

        // An empty rating string skips both fields, and they keep their layout defaults. Any other
        // text must parse as a float, or NumberFormatException is thrown.
        if (ratingStr.length() != 0) {
            float ratingStar = Float.parseFloat(ratingStr);

            ratingbar1.setRating(ratingStar);
            // The count is parsed as a float and then truncated, so "12.0" shows as " 12".
            int totalRatings = (int) Float.parseFloat(mLoggedDriver.getD_rating_count());

            ratingCount.setText(" " + totalRatings);
        }


        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the bar's value as float text, for example "4.5".
                Toast.makeText(getApplicationContext(), String.valueOf(ratingbar1.getRating()), Toast.LENGTH_LONG).show();


            }
        });


    }
}
