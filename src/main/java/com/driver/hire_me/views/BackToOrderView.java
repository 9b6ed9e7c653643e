package com.driver.hire_me.views;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.driver.hire_me.R;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.utils.Localizer;

/**
 * The Class BackToOrderView.
 */
public class BackToOrderView {

    /**
     * The view.
     */
    private final View view;

    /**
     * container to view
     */
    public static RelativeLayout relativeLayout;

    public static EditText editText;

    /**
     * The Interface BackToOrderViewCallback.
     */
    public interface BackToOrderViewCallback {
        void onOkButtonClicked();
    }

    /**
     * The callback.
     */
    private BackToOrderViewCallback callback;

    /**
     * Sets the back to order view callback.
     *
     * @param callback the new back to order view callback
     */
    public void setBackToOrderCallback(BackToOrderViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Instantiates a new back to order view.
     *
     * @param view the view
     */
    public BackToOrderView(View view) {
        this.view = view;
        init(view);
    }

    /**
     * Hide.
     */
    public void hide() {
        view.setVisibility(View.GONE);
    }

    /**
     * Show.
     */
    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Inits the views.
     *
     * @param view the view
     */
    private void init(View view) {

        // These lookups write static fields, so each new instance replaces the layout and edit
        // text that other classes read through them.
        relativeLayout = view.findViewById(R.id.back_to_relative1);

        Button okButton = view.findViewById(R.id.ok_button_id11);

        editText = view.findViewById(R.id.et_why_not_value11);

        BTextView whyNotTV = view.findViewById(R.id.tv_why_not11);
        whyNotTV.setText(Localizer.getLocalizerString("k_25_s4_why_not"));

        okButton.setText(Localizer.getLocalizerString("k_r8_s8_ok"));
        // The callback must be set before OK is tapped, because the click is passed straight to
        // it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onOkButtonClicked();
            }
        });
    }
}
