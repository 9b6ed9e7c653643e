/*
 * Runs the OTP verification page. The host sends the phone number, country code, expected OTP,
 * email and test flag through incomingData. That call clears the input, shows the number, stores
 * start times in controller.pref and starts two CountDownTimers: a five-minute page timer that
 * goes back once exceeded, and a 30-second resend timer in "phone" mode. validateOtp checks the
 * entered code locally against the expected OTP, or against a hard-coded code when the otp_off
 * constant or is_test is "1". A match calls PhoneAuthActivity.onValidOtpEntered. Timers stop in
 * onPause and restart in onResume, and they measure from the stored start times.
 */
package com.driver.hire_me.modules.phoneAuthModule.pages;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.MyClickableSpan;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The resend timer waits 30,000 ms; the page limit below is 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long timeCountInMilliSeconds = 30 * 1000;
    private static final long TIME_TO_FILL_OTP = 5 * 60 * 1000;
    private String mParam1;
    private String mParam2;
    private Controller controller;
    private CustomProgressDialog progressDialog;
    private TextView reSendOtp, ivForward, tvResendTimer, tvPageHeader, tvPageSubHeader, tvSmsIssue, tvContactUs;
    private OtpView otpView;
    private String otpViewText;
    private CountDownTimer countDownTimer, otpPageTimer;
    /**
     * is_test defaults to "0", and validateOtp resets it to "0" when a bundle leaves it null or
     * empty.
     */
    String phone = null, cCode = null, otp = null, email = null, is_test = "0";
    /**
     * Counts the resend attempts left. Each resend decrements it and the timer text shows it.
     * Example: 2 → resend → 1 → resend → 0, and the next timeout then shows the issue dialog
     * instead of the resend link.
     */
    private int otpCounter = 2;
    /**
     * This field is non-null only while the issue dialog is shown, which stops duplicate dialogs
     * and duplicate back navigation.
     */
    private AlertDialog otpIssueDialog = null;

    public OTPFragment() {

    }

    public static OTPFragment newInstance(String param1, String param2) {
        OTPFragment fragment = new OTPFragment();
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
        controller = Controller.getInstance();
        progressDialog = new CustomProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        tvPageHeader = view.findViewById(R.id.tvPageHeader);
        tvPageSubHeader = view.findViewById(R.id.tvPageSubHeader);
        tvResendTimer = view.findViewById(R.id.tvResendTimer);
        reSendOtp = view.findViewById(R.id.reSendOtp);
        otpView = view.findViewById(R.id.otpView);
        ivForward = view.findViewById(R.id.ivForward);
        tvSmsIssue = view.findViewById(R.id.tvSmsIssue);
        tvContactUs = view.findViewById(R.id.tvContactUs);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the "resend code" part of the sentence is clickable, and the span checks
        // isClickable before it resends.
        Utils.customTextView(reSendOtp, String.format("%s %s", Localizer.getLocalizerString("k_s7_sms_did_sent"), Localizer.getLocalizerString("k_7_s12_resend_code")), Localizer.getLocalizerString("k_7_s12_resend_code"), new MyClickableSpan(true, false, getResources().getColor(R.color.theme)) {

            @Override
            public void onClick(View widget) {
                if (isClickable()) {
                    onResendCodeButtonTap();
                }
            }
        });
        tvPageHeader.setText(Localizer.getLocalizerString("k_s7_vfy_phone"));
        ivForward.setText(Localizer.getLocalizerString("k_s7_verfy"));
        tvSmsIssue.setText(Localizer.getLocalizerString("k_2_s12_sms_contct"));
        tvContactUs.setText(Localizer.getLocalizerString("k_11_s4_a1_contact_us"));

        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() != null) {
                    if (getActivity() instanceof PhoneAuthActivity) {
                        ((PhoneAuthActivity) getActivity()).onSupportButtonClicked();
                    }
                }
            }
        });
        otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                // The completed code goes through Utils.getUSNumber before it is stored, and
                // validation runs at once, without a tap on verify.
                otpViewText = Utils.getUSNumber(otp);
                validateOtp();
            }
        });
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
            public void onClick(View v) {
                validateOtp();
            }
        });
        reSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendCodeButtonTap();
            }
        });
    }

    private void validateOtp() {
        if (getActivity() != null) {
            // Resetting to "0" keeps the equalsIgnoreCase call below from failing when the bundle
            // gave is_test as null.
            if (Utils.isNullOrEmpty(is_test)) {
                is_test = "0";
            }
            // A code is accepted when it equals the expected otp, ignoring case, or when it is the
            // hard-coded code and otp_off or is_test is "1". Example: otp "4821", entered code
            // equal to the hard-coded one, otp_off "0" and is_test "1" gives a match.
            if (otpViewText != null && ((otpViewText.equalsIgnoreCase(otp)) || ((controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("1") || is_test.equalsIgnoreCase("1")) && otpViewText.equalsIgnoreCase("9009")))) {
                // Only "phone" mode reports success to the activity; in any other mode a correct
                // code does nothing.
                if (mParam1.equalsIgnoreCase("phone")) {
                    ((PhoneAuthActivity) getActivity()).onValidOtpEntered(phone, cCode);
                }
            } else {
                Toast.makeText(controller, Localizer.getLocalizerString("k_r12_s6_invalid_otp"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the message to the country code joined to the phone number with no separator. The
     * progress dialog stays up until either callback dismisses it, and both outcomes show a toast.
     */
    public void sendOtp(String msg) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        Call<ResponseBody> call = apiService.sendOtp(msg, cCode + phone);
        progressDialog.showDialog();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(controller, Localizer.getLocalizerString("k_9_s3_messege_sent_successfull"), Toast.LENGTH_SHORT).show();
                } else {
                    String responseError = response.errorBody().toString();
                    Log.e("responseError", "" + responseError);
                    Toast.makeText(controller, Localizer.getLocalizerString("k_r9_s6_plz_try_again"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                t.printStackTrace();
                Toast.makeText(controller, Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The localized template gets two arguments, in order: the OTP value and the app name.
     */
    private String otpMessage(String otpVal) {
        return String.format(Localizer.getLocalizerString("k_r25_s2_otp_message"), otpVal, getString(R.string.app_name));
    }

    @Override
    public void incomingData(Bundle bundle) {
        super.incomingData(bundle);
        // Data is applied only after onCreateView has bound the views; if it arrives earlier, it
        // is silently dropped.
        if (bundle != null && otpView != null && tvPageSubHeader != null) {
            phone = bundle.getString("phone");
            cCode = bundle.getString("cCode");
            otp = bundle.getString("otp");
            email = bundle.getString("email");
            is_test = bundle.getString("is_test");
            // The previous entry is cleared and the input field is focused with the keyboard
            // shown, ready for the new code.
            otpView.setText("");
            otpView.requestFocus();
            Utils.showKeyboard(getActivity(),otpView);

            // The subheader shows "+" followed by the country code and phone, drawn as a
            // non-clickable coloured span.
            Utils.customTextView(tvPageSubHeader, String.format("%s +%s", Localizer.getLocalizerString("k_s7_sms_sent_msg"), cCode + phone), cCode + phone, new MyClickableSpan(false, false, getResources().getColor(R.color.hint_text_color)) {

            });
            // The page start time is stored in preferences so that timers restarted in onResume
            // still measure from this moment.
            controller.pref.setOtpPageStartTime(Calendar.getInstance().getTimeInMillis());
            startOTPPageTimer();
            // The resend countdown runs only in "phone" mode; other modes get the page timer
            // alone.
            if (mParam1.equalsIgnoreCase("phone")) {
                controller.pref.setOtpStartTime(Calendar.getInstance().getTimeInMillis());
                startCountDownTimer();
            }
            // When otp_off is "1", the expected code is typed into the field automatically after 3
            // seconds.
            if (controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("1")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        otpView.setText(otp);
                    }
                }, 3000);
            }
        }
    }

    //start the timer
    private void startCountDownTimer() {
        // The old timer is cancelled first so that two resend timers never tick at the same time.
        stopCountDownTimer();
        try {
            // The full 30 seconds appear at once, before the first tick arrives 500 ms later.
            showCountDown(timeCountInMilliSeconds);
        } catch (Exception ex) {

        }
        // Each tick works out the remaining time from the stored start time and ignores the tick
        // argument, so paused time counts. Example: started at T and resumed at T+20 s, the
        // display shows 00:10.
        countDownTimer = new CountDownTimer(timeCountInMilliSeconds, 500) {
            @Override
            public void onTick(long miliiSeconds) {
                try {
                    Calendar prevCalender = Calendar.getInstance();
                    prevCalender.setTimeInMillis(controller.pref.getOtpStartTime());
                    Calendar currentCalendar = Calendar.getInstance();
                    long diff = Utils.getDateIntervalMiliSecond(prevCalender.getTime(), currentCalendar.getTime());
                    // After 30 s the resend option appears; any exception is treated the same way,
                    // as if the time had run out.
                    if (diff > timeCountInMilliSeconds) {
                        showResendOtpButton();
                        stopCountDownTimer();
                    } else {
                        showCountDown(diff);
                    }
                } catch (Exception ex) {
                    showResendOtpButton();
                    stopCountDownTimer();
                }
            }

            @Override
            public void onFinish() {
                showResendOtpButton();
                stopCountDownTimer();
            }
        }.start();
    }

    private void startOTPPageTimer() {
        stopOTPPageTimer();
        // Ticks once a second and compares the time since the stored page start with the limit. A
        // timer restarted in onResume still sends the user back once more than 300,000 ms have
        // passed since incomingData.
        otpPageTimer = new CountDownTimer(TIME_TO_FILL_OTP, 1000) {
            @Override
            public void onTick(long miliiSeconds) {
                try {
                    Calendar prevCalender = Calendar.getInstance();
                    prevCalender.setTimeInMillis(controller.pref.getOtpPageStartTime());
                    Calendar currentCalendar = Calendar.getInstance();
                    long diff = Utils.getDateIntervalMiliSecond(prevCalender.getTime(), currentCalendar.getTime());
                    if (diff > TIME_TO_FILL_OTP) {
                        stopOTPPageTimer();
                        goBackToPhonePage();
                    }
                } catch (Exception ex) {
                    stopOTPPageTimer();
                }
            }

            @Override
            public void onFinish() {
                stopOTPPageTimer();
            }
        }.start();
    }

    private void stopOTPPageTimer() {
        if (otpPageTimer != null) {
            otpPageTimer.cancel();
            otpPageTimer = null;
        }
    }

    private void showResendOtpButton() {
        tvResendTimer.setVisibility(View.GONE);
        // At least one attempt left shows the resend link; at zero, the issue dialog appears
        // instead.
        if (otpCounter >= 1) {
            reSendOtp.setVisibility(View.VISIBLE);
        } else {
            showOtpIssueDialog();
        }
    }

    private void showOtpIssueDialog() {
        if (otpIssueDialog != null && otpIssueDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so it closes only through OK or through the 3-second
        // auto-dismiss below.
        builder.setCancelable(false);
        builder.setMessage(Localizer.getLocalizerString("k_2_s12_isu_rtry"));
        builder.setPositiveButton(Localizer.getLocalizerString("k_18_s4_Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                otpIssueDialog = null;
                goBackToPhonePage();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                otpIssueDialog = null;
            }
        });
        otpIssueDialog = builder.create();
        otpIssueDialog.show();
        // After 3 seconds the dialog closes itself and goes back. The null check skips this when
        // OK already cleared the field, which prevents a second back navigation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (otpIssueDialog != null) {
                    otpIssueDialog.dismiss();
                    otpIssueDialog = null;
                    goBackToPhonePage();
                }
            }
        }, 3000);
    }

    private void goBackToPhonePage() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    //stop the timer
    private void stopCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    //calculate and show timer
    @SuppressLint("StringFormatInvalid")
    private void showCountDown(long elapsedMillis) {
        // Example: elapsed 12,345 ms → 17,655 ms left → 17 s → 0 minutes and 17 seconds, shown as
        // "00:17" followed by the attempts left.
        long timeToShow = timeCountInMilliSeconds - elapsedMillis;
        int seconds = (int) (timeToShow / 1000);
        long minutes = seconds / 60;
        long sValue = seconds - (minutes * 60);
        String minuteText = minutes < 10 ? "0" + minutes : minutes + "";
        String secondText = sValue < 10 ? "0" + sValue : sValue + "";
        tvResendTimer.setText(String.format("%s %s:%s \n(%d %s)", Localizer.getLocalizerString("k_s7_timer_msg"), minuteText, secondText,otpCounter,Localizer.getLocalizerString("k_2_s12_atmp_reming")));
        // The resend link stays hidden while the countdown is visible.
        reSendOtp.setVisibility(View.GONE);
        tvResendTimer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both timers are restarted from the stored start times, so a return from the background
        // continues the countdown.
        startOTPPageTimer();
        if (mParam1.equalsIgnoreCase("phone")) {
            startCountDownTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers stop here so that they do not tick or navigate while the fragment is not in
        // the foreground.
        stopCountDownTimer();
        stopOTPPageTimer();
    }

    public void onResendCodeButtonTap() {
        // The message resends the same expected otp; no new code is created here.
        String msg = otpMessage(otp);
        otpCounter--;
        // The SMS is sent only when otp_off is exactly "0", but the counter and timer are reset in
        // every case.
        if (controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("0")) {
            sendOtp(msg);
        }
        // Resetting the start time makes the 30-second countdown start over from now.
        controller.pref.setOtpStartTime(Calendar.getInstance().getTimeInMillis());
        startCountDownTimer();
    }
}
