// Stand-in for stripe-android's CardInputWidget: one row of three fields (card number, MM/YY expiry, CVC).
// getPaymentMethodCreateParams() gives the card when all three are valid (Luhn check, a month not past,
// 3-4 digits), else marks the invalid fields red and gives null, as the SDK's widget does.
package com.stripe.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {

    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;
    private final int textColor;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field(context, "card_number", "1234 1234 1234 1234", 23, 2.6f);
        expiry = field(context, "expiry_date", "MM/YY", 5, 1.4f);
        cvc = field(context, "cvc", "CVC", 4, 1f);
        textColor = number.getCurrentTextColor();
    }

    private EditText field(Context context, String tag, String hint, int maxLength, float weight) {
        EditText field = new EditText(context);
        field.setTag(tag);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(tag.equals("expiry_date") ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE : InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /** The card as Stripe's create parameters, or null when a field is incomplete or invalid. */
    @Nullable
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String digits = number.getText().toString().replaceAll("[\\s-]", "");
        // Any 12 to 19 digits that pass the Luhn check count as a valid number here, while the
        // SDK's widget also wants the length that the card's brand uses.
        boolean numberValid = digits.matches("\\d{12,19}") && luhn(digits);
        int month = -1, year = -1;
        String[] parts = expiry.getText().toString().trim().split("/");
        if (parts.length == 2 && parts[0].matches("\\d{1,2}") && parts[1].matches("\\d{2}|\\d{4}")) {
            month = Integer.parseInt(parts[0]);
            year = Integer.parseInt(parts[1]);
            if (year < 100) year += 2000;
        }
        Calendar now = Calendar.getInstance();
        boolean expiryValid = month >= 1 && month <= 12
                && (year > now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month >= now.get(Calendar.MONTH) + 1));
        String code = cvc.getText().toString().trim();
        // Three or four digits pass for any card, while the SDK's widget wants the count that the
        // card's brand uses: four only for American Express, three for the others.
        boolean cvcValid = code.matches("\\d{3,4}");
        number.setTextColor(numberValid ? textColor : Color.RED);
        expiry.setTextColor(expiryValid ? textColor : Color.RED);
        cvc.setTextColor(cvcValid ? textColor : Color.RED);
        if (!numberValid || !expiryValid || !cvcValid) {
            return null;
        }
        return new PaymentMethodCreateParams(digits, month, year, code);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
