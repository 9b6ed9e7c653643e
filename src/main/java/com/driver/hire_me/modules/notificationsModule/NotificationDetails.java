/*
 * Shows the url of a tapped notification inside a WebView, under the localized notifications
 * title. It expects a NotificationResponse in the "notificationResponse" extra and closes at once
 * when that extra is absent.
 */
package com.driver.hire_me.modules.notificationsModule;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.utils.Localizer;

public class NotificationDetails extends BaseCompatActivity {
    private String url;
    private TextView title_not;
    private WebView not_details;
    private ImageButton noti_detail_Back;
    private NotificationResponse notificationResponse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

          notificationResponse = (NotificationResponse) getIntent().getSerializableExtra("notificationResponse");
        // Handles being opened without the extra; the return stops before any view is looked up or
        // the url is read.
        if (notificationResponse == null){
            finish();
            return;
        }
        url = notificationResponse.getUrl();
        title_not = findViewById(R.id.title_not);
       not_details = findViewById(R.id.not_details);
        noti_detail_Back = findViewById(R.id.noti_detail_Back);
        title_not.setText(Localizer.getLocalizerString("k_15_s4_a1_notifications"));
        noti_detail_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        not_details.getSettings().setLoadsImagesAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        not_details.setWebViewClient(new WebViewClient());
        // JavaScript is switched on so pages that rely on scripts can render in the view.
        not_details.getSettings().setJavaScriptEnabled(true);
        not_details.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        not_details.loadUrl(url);
    }
}
