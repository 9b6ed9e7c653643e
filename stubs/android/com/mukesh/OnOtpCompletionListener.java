// Stand-in for the OtpView library's (com.mukesh:otpview, not served here) completion callback.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
