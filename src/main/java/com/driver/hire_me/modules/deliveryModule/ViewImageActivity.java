/*
 * Shows one image full screen from the URL in the "img_url" extra, and its back control calls
 * onBackPressed.
 */
package com.driver.hire_me.modules.deliveryModule;

import android.os.Bundle;
import android.view.View;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.facebook.drawee.view.SimpleDraweeView;

public class ViewImageActivity extends BaseCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        String imageUrl = null;
        if (getIntent().hasExtra("img_url")) {
            imageUrl = getIntent().getStringExtra("img_url");
        }
        ((SimpleDraweeView) findViewById(R.id.ivImageView)).setImageURI(imageUrl);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

    }
}
