/*
 * Builds a dialog that lists the subscription plans of the logged driver's category as radio
 * buttons and starts payment for the plan that is checked. The plans come from the category's JSON
 * price list and go into the plans list. Each button's tag is its index in that list, so the click
 * handler can find the chosen plan. If no driver is logged in, the category is unknown, or the
 * price list is blank or does not parse, no buttons are added and both pay buttons are disabled.
 */
package com.driver.hire_me.modules.subscriptionModule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The renewal choice: the plans of the driver's category (days and price), and how to pay. "Card"
 * hands the chosen plan to SubscriptionActivity.paymentForSubscription (which pays from the wallet
 * when the driver chose so and it is enough, else by card); "Flutterwave" hands it to
 * SubscriptionActivity.payWithFlutterWave.
 */
public class SubsCriptionDialog extends DialogFragment {

    /** One plan of a category's "cat_sub_prices". */
    public static class PriceData {
        /**
         * Length of the plan in days, read by Gson from the JSON key of the same name.
         */
        public int days;
        /**
         * Price of the plan; it is shown through formatAmountWithCurrencyUnit and passed as the
         * amount to pay.
         */
        public double amount;
        /**
         * Label shown before the price on the plan's radio button.
         */
        public String desc;
    }

    /**
     * Filled in onCreateView and read later by the pay click handler through the checked button's
     * tag.
     */
    private final List<PriceData> plans = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; the layout supplies its own title text.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_subscription, container, false);
        Controller controller = Controller.getInstance();
        Driver driver = controller.getLoggedDriver();
        // Null when no driver is logged in, which leaves the plan list empty.
        CategoryActors category = driver == null ? null : controller.getCategoryById(driver.getCategory_id());

        ((TextView) view.findViewById(R.id.tvTitle)).setText(Localizer.getLocalizerString("k_4_s10_renew_now"));
        ((TextView) view.findViewById(R.id.tvPayVia)).setText(Localizer.getLocalizerString("k_1_s8_pay_via"));
        TextView btnPayCard = view.findViewById(R.id.btnPayCard);
        TextView btnPayRave = view.findViewById(R.id.btnPayRave);
        TextView btnCancel = view.findViewById(R.id.btnCancel);
        btnPayCard.setText(Localizer.getLocalizerString("k_r39_s9_card"));
        btnCancel.setText(Localizer.getLocalizerString("k_30_s6_cancel_j"));

        RadioGroup rgPlans = view.findViewById(R.id.rgPlans);
        // onCreateView can run again for the same fragment, and without this the plans would be
        // added a second time.
        plans.clear();
        if (category != null && category.getCat_sub_prices() != null && !category.getCat_sub_prices().trim().isEmpty()) {
            try {
                // A JSON array such as [{"days":30,"amount":9.5,"desc":"30 days"}] becomes one
                // PriceData per element. Malformed JSON throws a RuntimeException that is caught
                // below, so the list stays empty.
                PriceData[] parsed = new Gson().fromJson(category.getCat_sub_prices(), PriceData[].class);
                if (parsed != null) plans.addAll(Arrays.asList(parsed));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < plans.size(); i++) {
            RadioButton radioButton = new RadioButton(getContext());
            // The RadioGroup tracks its checked button by view id, so every added button needs its
            // own id.
            radioButton.setId(View.generateViewId());
            // The index stored here is read back in the click handler with plans.get((int) tag).
            radioButton.setTag(i);
            radioButton.setText(String.format("%s  %s", plans.get(i).desc, controller.formatAmountWithCurrencyUnit(plans.get(i).amount)));
            rgPlans.addView(radioButton);
            // The first plan starts checked, so a pay button works without the driver choosing a
            // plan.
            if (i == 0) radioButton.setChecked(true);
        }
        btnPayCard.setEnabled(!plans.isEmpty());
        btnPayRave.setEnabled(!plans.isEmpty());

        View.OnClickListener pay = v -> {
            // When no button is checked, or the id does not match a view, checked is null and the
            // handler returns.
            View checked = rgPlans.findViewById(rgPlans.getCheckedRadioButtonId());
            if (checked == null || !(getActivity() instanceof SubscriptionActivity)) return;
            PriceData plan = plans.get((int) checked.getTag());
            SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            // The dialog is closed before payment starts; the activity is saved first so the call
            // after dismiss does not depend on the fragment.
            dismiss();
            // The Flutterwave button goes to payWithFlutterWave, and every other click, which
            // means the card button, goes to paymentForSubscription.
            if (v == btnPayRave) activity.payWithFlutterWave(plan.amount, category, plan);
            else activity.paymentForSubscription(plan.amount, category, plan);
        };
        btnPayCard.setOnClickListener(pay);
        btnPayRave.setOnClickListener(pay);
        btnCancel.setOnClickListener(v -> dismiss());
        return view;
    }
}
