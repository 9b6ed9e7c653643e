// Stand-in for Twilio's Voice SDK (com.twilio:voice-android). The served library cannot run on the
// JVM: Voice.handleMessage checks every message in native code (CallInvite.isValid ->
// Voice.loadLibrary -> ReLinker -> libtwilio_voice_android_so.so, built for Android's own C library
// only), so each push would fail under Robolectric on any machine. This keeps only the members the
// app calls and reads Twilio's voice push format: twi_message_type "twilio.voice.call" (an invite) or
// "twilio.voice.cancel" (its cancel), with twi_call_sid and twi_from.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Voice {

    private Voice() {
    }

    /**
     * True when the data is a voice-call message; its invite or cancel then reaches the listener on
     * the main looper. Any other message returns false and reaches no listener.
     */
    public static synchronized boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (context == null || data == null || listener == null) {
            throw new NullPointerException("context, data and listener must not be null");
        }
        String type = data.get("twi_message_type");
        String callSid = data.get("twi_call_sid");
        if (callSid == null || callSid.isEmpty()) {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if ("twilio.voice.call".equals(type)) {
            CallInvite invite = new CallInvite(callSid, data.get("twi_from"));
            main.post(() -> listener.onCallInvite(invite));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            CancelledCallInvite cancel = new CancelledCallInvite(callSid);
            main.post(() -> listener.onCancelledCallInvite(cancel, null));
            return true;
        }
        return false;
    }
}
