/*
 * Shows the languages held by the Controller, marks the one saved under "localeString", and sends
 * a newly tapped active language to the server's driver profile update. Only when the server
 * accepts the change does the code store it in the default preferences and the app pref, apply it,
 * and restart the app at SplashScreenActivity. attachBaseContext reads the same preference key, so
 * on Android O and later this screen itself renders in the saved locale. setLang fills langList
 * and firstPos, and the click listener and the failure callback both read them.
 */
package com.driver.hire_me.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.adaptor.CustomLangAdapter;
import com.driver.hire_me.adaptor.RecyclerItemClickListener;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.LangModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LanguageSelectionActivity extends BaseCompatActivity {

    /**
     * Row of the saved language, or -1 when no entry matches; set once in setLang and used to
     * restore the checkmark after a failed update.
     */
    int firstPos = -1;
    private Controller controller;
    /**
     * Replaced in setLang by the Controller's list, which the adapter shares, so check flags
     * changed here show after notifyDataSetChanged.
     */
    private List<LangModel> langList;

    /* Apply the saved locale to the base context */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Below O the base context is attached unchanged, so only the Utils.applyAppLanguage call
        // made after a successful change affects the locale there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = newBase;

            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Falls back to "en" when nothing is saved yet; onSusscessSavedLanguageToServer writes
            // this key.
            String lang = PreferenceManager.getDefaultSharedPreferences(newBase).getString("localeString", "en");
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            configuration.setLocale(locale);
            // createConfigurationContext returns a new context carrying the locale, so newBase is
            // replaced before being handed to super.
            context = newBase.createConfigurationContext(configuration);
            newBase = context;
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        langList = new ArrayList<>();
        BTextView tvHeading = findViewById(R.id.tv_rating);
        tvHeading.setText(Localizer.getLocalizerString("k_12_s4_a1_language"));


        // Must be assigned before setLang, which reads the language list and preferences through
        // it.
        controller = (Controller) getApplicationContext();
        // Wires the back button's click to onBackButtonTap through
        // LanguageSelectionActivity_ViewBinding.
        ButterKnife.bind(this);

        setLang();
    }

    @OnClick(R.id.ln_bt_back)
    public void onBackButtonTap(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    private void updateLanguageToServer(final String language) {
        HashMap<String, String> hsMap = new HashMap<>();
        hsMap.put("d_lang", language);
        // Device description as brand, product and model joined by single spaces.
        hsMap.put("dev_type", Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL);
        hsMap.put("os_ver", "" + Build.VERSION.SDK_INT);
        hsMap.put("app_ver", BuildConfig.VERSION_NAME);



        // The callback hides the progress bar on both success and failure.
        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(getApplicationContext(), hsMap, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                hideProgressBar();
                if (isSuccess) {
                    // The language is persisted locally only after the server has accepted it.
                    onSusscessSavedLanguageToServer(language);
                } else {
                    // The saved language shows as checked again, so the failed one can be tapped anew.
                    for (int i = 0; i < langList.size(); i++) {
                        langList.get(i).setisChecked(i == firstPos);
                    }
                    ((RecyclerView) findViewById(R.id.lang_list)).getAdapter().notifyDataSetChanged();
                    ServerApiCall.handleError(getApplicationContext(), error);
                }
            }
        });
    }

    private void onSusscessSavedLanguageToServer(String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // the restarted screens read the new code.
        editor.putString("localeString", language).apply();
        ((Controller) getApplicationContext()).pref.setSelectedLanguage(language);
        Utils.applyAppLanguage(getApplicationContext());

        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        // If SplashScreenActivity is already in the stack, the activities above it are removed and
        // that instance is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // finishAffinity also closes the activities below this one that share its affinity, so
            // screens built in the old language are not left behind; older versions finish only
            // this activity.
            finishAffinity();
        } else finish();
    }

    private void setLang() {

        langList = controller.getLangList("0");
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(controller);
        String selLocale = sf.getString("localeString", "en");
        // Only the first entry whose code matches the saved locale is marked (its row is firstPos);
        // if none match, nothing starts checked.
        if (langList.size() > 0) {
            for (LangModel infoObj : langList) {
                // Codes are compared case-sensitively: a saved "en" matches "en" but not "EN",
                // unlike getActive, which is compared ignoring case.
                if (infoObj.getCode().equals(selLocale)) {
                    infoObj.setisChecked(true);
                    firstPos = langList.indexOf(infoObj);
                    break;
                }
            }
        }

        RecyclerView langLv = findViewById(R.id.lang_list);
        final CustomLangAdapter adapter = new CustomLangAdapter(this, langList);

        langLv.setHasFixedSize(true);
        langLv.setLayoutManager(new LinearLayoutManager(this));
        langLv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        langLv.setAdapter(adapter);
        langLv.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), langLv, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only rows whose active flag is "1" in any case and which are not already
                        // checked react. All checks are cleared first, so at most one row is
                        // checked, and firstPos stays unchanged until the restart.
                        if (langList.get(position).getActive().equalsIgnoreCase("1")) {
                            if (!langList.get(position).getisChecked()) {
                                for (int i = 0; i < langList.size(); i++) {
                                    if (langList.get(i).getisChecked()) {
                                        langList.get(i).setisChecked(false);
                                    }
                                }
                                langList.get(position).setisChecked(true);
                                adapter.notifyDataSetChanged();
                                setLanguage(position);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // firstPos is the saved language's row, so a long press on it does nothing;
                        // setLanguage passes over an inactive language.
                        if (firstPos != position) {
                            setLanguage(position);
                        }
                    }
                })
        );
    }

    void setLanguage(int position) {
        // Negative positions, as given for a touch outside any item, are ignored, and so are
        // inactive languages.
        if (position >= 0 && langList.get(position).getActive().equalsIgnoreCase("1")) {
            LangModel langModel = langList.get(position);
            Log.e("LanguageSelected", "" + langModel.getCode());
            updateLanguageToServer(langModel.getCode());
        }
    }

}
