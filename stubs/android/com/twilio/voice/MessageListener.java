// Stand-in for Twilio's Voice SDK: the listener of Voice.handleMessage (see Voice.java for why).
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    /** callException is null for a caller's plain hang-up. */
    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
