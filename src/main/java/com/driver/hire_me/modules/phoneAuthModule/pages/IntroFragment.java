/*
 * Shows an intro screen. It plays an animated GIF from the app assets through Fresco, sets
 * localized header and button text, and passes the forward tap to the hosting PhoneAuthActivity's
 * gotoNextPage. It also offers a language picker. The languages come from
 * controller.getLangList("1"), and the current one is found by matching the "localeString"
 * preference. Choosing a language saves its code, applies it with Utils.applyAppLanguage and
 * restarts the app at SplashScreenActivity in a fresh task. The host activity must be a
 * PhoneAuthActivity, because the forward tap casts to it.
 */
package com.driver.hire_me.modules.phoneAuthModule.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.model.LangModel;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class IntroFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Controller controller;
    private CustomProgressDialog progressDialog;
    private ListPopupWindow popupWindow;
    private MaterialButton ivForward;
    private SimpleDraweeView ivIntroImage;
    private TextView tvPageHeader;
    private static final String TAG = "IntroFragment";

    public IntroFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the argument bundle so they survive fragment re-creation; onCreate
     * reads them back from there.
     */
    public static IntroFragment newInstance(String param1, String param2) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The controller singleton serves as the Context for preferences, the restart intent and
        // the language lookup below.
        controller = Controller.getInstance();
        progressDialog = new CustomProgressDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ivIntroImage = view.findViewById(R.id.ivIntroImage);
        tvPageHeader = view.findViewById(R.id.tvPageHeader);
        ivForward = view.findViewById(R.id.ivForward);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri uri = Uri.parse("asset:///reg_bottom_bg.gif");
        AbstractDraweeController ctrlr = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true) // start playing gif, false to stop playing
                .build();
        ivIntroImage.setController(ctrlr);
        ivForward.setText(Localizer.getLocalizerString("k_s10_gt_strtd"));
        tvPageHeader.setText(Localizer.getLocalizerString("k_s6_dvr_hdg"));
        view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is disabled for 500 ms so that a quick double tap cannot call
                // gotoNextPage twice.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setClickable(true);
                    }
                }, 500);
                // The cast assumes the host is a PhoneAuthActivity; any other host would throw
                // ClassCastException here.
                if (getActivity() != null) {
                    ((PhoneAuthActivity)getActivity()).gotoNextPage();
                }
            }
        });
        View langLayout = view.findViewById(R.id.llSelectLang);
        TextView tvSelectedLang = view.findViewById(R.id.tvLanguage);
        List<LangModel> langModelList = controller.getLangList("1");
        // "en" is used when no locale has been stored yet, for example on first launch.
        String localeString = PreferenceManager.getDefaultSharedPreferences(controller).getString("localeString", "en");
        // The label shows the first language whose code matches the stored locale, ignoring case;
        // if none matches, the label keeps the text from its layout.
        for (int i = 0; i < langModelList.size(); i++) {
            LangModel langModel = langModelList.get(i);
            if (langModel.getCode().equalsIgnoreCase(localeString)) {
                tvSelectedLang.setText(langModel.getName());
                break;
            }
        }
        // The picker is hidden when there are zero or one languages, because there would be
        // nothing to switch to.
        langLayout.setVisibility(langModelList.size() > 1 ? View.VISIBLE : View.GONE);
        langLayout.setOnClickListener(anchor -> {
            showListMenu(anchor, langModelList);
        });
    }

    @Override
    public void incomingData(Bundle bundle) {
        super.incomingData(bundle);
    }

    /**
     * Any exception thrown while showing the dialog is swallowed, so callers never see it fail.
     */
    public void showProgress() {
        try {
            progressDialog.showDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception thrown while dismissing is swallowed in the same way as in showProgress.
     */
    public void hideProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    private void showListMenu(View anchor, List<LangModel> langModels) {
        // a second tap on the anchor closes the open menu
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }
        }
        // A new popup is built on each open from the given list, aligned to the anchor's end edge
        // and 120 dp wide, converted to pixels by Utils.dpToPx.
        popupWindow = new ListPopupWindow(getContext());
        // The adapter rows follow the order of langModels, because getLangNames keeps that order,
        // so a clicked position is also an index into langModels.
        popupWindow.setAdapter(new ArrayAdapter<>(getContext(), R.layout.list_item_lang_drop_down, getLangNames(langModels)));
        popupWindow.setAnchorView(anchor);
        popupWindow.setDropDownGravity(Gravity.END);
        popupWindow.setWidth(Utils.dpToPx(120));
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLanguage(position, langModels);
                popupWindow.dismiss();
            }
        });
        popupWindow.show();
    }

    void setLanguage(int position, List<LangModel> langModels) {
        // Negative positions are ignored, so no list lookup runs for an invalid selection such as
        // AdapterView.INVALID_POSITION (-1).
        if (position >= 0) {
            LangModel langModel = langModels.get(position);
            String localeString = langModel.getCode();
            onSusscessSavedLanguageToServer(localeString);
        }
    }

    private void onSusscessSavedLanguageToServer(String localeString) {
        // commit() writes synchronously, so the new locale is already stored before the app
        // restarts and reads it.
        PreferenceManager.getDefaultSharedPreferences(controller).edit().putString("localeString", localeString).commit();
        Utils.applyAppLanguage(controller);
        Intent intent = new Intent(controller, SplashScreenActivity.class);
        intent.putExtra("reLoadData", false);
        // NEW_TASK together with CLEAR_TASK starts the splash screen as the root of a fresh task,
        // and finishAffinity then closes this fragment's activity and its affinity siblings.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finishAffinity();
    }

    /**
     * Builds the display names in the same order as the models, which keeps popup positions
     * aligned with list indices.
     */
    private ArrayList<String> getLangNames(List<LangModel> langModels) {
        ArrayList<String> langList = new ArrayList<>();
        for (LangModel langModel : langModels) {
            langList.add(langModel.getName());
        }
        return langList;
    }
}
