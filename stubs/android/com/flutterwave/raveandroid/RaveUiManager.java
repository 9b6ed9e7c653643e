// Stand-in for the Flutterwave Rave SDK's RaveUiManager (com.flutterwave:rave-android is not served here): it
// keeps the payment's settings and starts RavePayActivity for a result under request code 4199, as the SDK
// does. Only the members the app calls.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

public class RaveUiManager {

    /** The request code under which the payment's result comes back to the activity. */
    public static final int RAVE_REQUEST_CODE = 4199;

    private final Activity activity;
    private final Intent intent;

    public RaveUiManager(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, RavePayActivity.class);
    }

    private RaveUiManager put(String key, Object value) {
        intent.putExtra(key, String.valueOf(value));
        return this;
    }

    public RaveUiManager setAmount(double amount) { return put("amount", amount); }

    public RaveUiManager setCurrency(String currency) { return put("currency", currency); }

    public RaveUiManager setEmail(String email) { return put("email", email); }

    public RaveUiManager setfName(String fName) { return put("fName", fName); }

    public RaveUiManager setlName(String lName) { return put("lName", lName); }

    /**
     * The display flag is ignored here; in the Rave SDK it decides whether the phone number is
     * shown.
     */
    public RaveUiManager setPhoneNumber(String phoneNumber, boolean displayPhoneNumber) { return put("phoneNumber", phoneNumber); }

    public RaveUiManager acceptCardPayments(boolean accept) { return put("acceptCardPayments", accept); }

    public RaveUiManager acceptMpesaPayments(boolean accept) { return put("acceptMpesaPayments", accept); }

    public RaveUiManager acceptFrancMobileMoneyPayments(boolean accept, String country) { return put("acceptFrancMobileMoneyPayments", accept).put("country", country); }

    public RaveUiManager acceptGHMobileMoneyPayments(boolean accept) { return put("acceptGHMobileMoneyPayments", accept); }

    public RaveUiManager allowSaveCardFeature(boolean allow) { return put("allowSaveCardFeature", allow); }

    public RaveUiManager onStagingEnv(boolean staging) { return put("staging", staging); }

    public RaveUiManager setNarration(String narration) { return put("narration", narration); }

    public RaveUiManager setPublicKey(String publicKey) { return put("publicKey", publicKey); }

    public RaveUiManager setEncryptionKey(String encryptionKey) { return put("encryptionKey", encryptionKey); }

    public RaveUiManager setTxRef(String txRef) { return put("txRef", txRef); }

    public RaveUiManager shouldDisplayFee(boolean displayFee) { return put("displayFee", displayFee); }

    public RaveUiManager showStagingLabel(boolean showStagingLabel) { return put("showStagingLabel", showStagingLabel); }

    /** Opens the payment screen; its result comes to the activity's onActivityResult(4199, ...). */
    public void initialize() {
        activity.startActivityForResult(intent, RAVE_REQUEST_CODE);
    }
}
