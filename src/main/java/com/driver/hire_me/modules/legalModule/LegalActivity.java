/*
 * Lists legal documents read from the app settings and opens the selected one in WebPageActivity.
 * onCreate parses the "legal" setting as a JSON array of LegalOption entries and hands the list to
 * a LegalAdapter in a vertical RecyclerView with dividers. The shared click listener reads the
 * option stored in the tapped row's tag. The screen reuses the notification layout, so its view
 * ids come from that layout.
 */
package com.driver.hire_me.modules.legalModule;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;

import org.json.JSONArray;

public class LegalActivity extends BaseCompatActivity {
    private static final String TAG = LegalActivity.class.getSimpleName();
    /**
     * Filled in onCreate and passed to the adapter by reference.
     */
    ArrayList<LegalOption> legalOptions = new ArrayList<>();
    private LegalAdapter legalAdapter;
    private CustomProgressDialog progressDialog;
    /**
     * LegalAdapter stores each row's LegalOption as the row tag. An option with a null or empty
     * url shows a no-detail toast instead of opening a page.
     */
    private final View.OnClickListener legalClickListener = (view) -> {
        LegalOption legalOption = (LegalOption) view.getTag();
        if (legalOption != null && legalOption.getUrl() != null && !legalOption.getUrl().equalsIgnoreCase("")) {
            Intent intent = new Intent(LegalActivity.this, WebPageActivity.class);
            intent.putExtra("title", legalOption.getTitle());
            intent.putExtra("url", legalOption.getUrl());
            startActivity(intent);
        } else {
            Toast.makeText(LegalActivity.this, Localizer.getLocalizerString("k_r2_s11_no_detail_avail"), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        RecyclerView rvLegalOptions = findViewById(R.id.not_rec);
        ImageButton backBtn = findViewById(R.id.noti_Back);
        progressDialog = new CustomProgressDialog(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvLegalOptions.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        rvLegalOptions.addItemDecoration(itemDecoration);
        Controller controller = ((Controller) getApplication());
        // A JSON error is logged and ends the loop, keeping the entries already added. An element
        // Gson cannot map is added as null, since parseLegalOption returns null rather than
        // throwing.
        if (legalOptions.size() == 0) {
            try {
                JSONArray array = new JSONArray(controller.getSettingsValueForKeyEmpty("legal"));
                for (int i = 0; i < array.length(); i++) {
                    legalOptions.add(LegalOption.parseLegalOption(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreate: " + e.getMessage(), e);
            }
        }
        legalAdapter = new LegalAdapter(legalOptions, LegalActivity.this, legalClickListener);
        rvLegalOptions.setAdapter(legalAdapter);
        backBtn.setOnClickListener((view) -> finish());
        setLocalizeData();
    }

    private void setLocalizeData() {
        // The title view id comes from the reused layout.
        TextView tvLegalTitle = findViewById(R.id.textView14);
        tvLegalTitle.setText(Localizer.getLocalizerString("k_2_s10_legal"));
    }
}
