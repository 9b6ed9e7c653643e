// Stand-in for Twilio's Voice SDK: the error type of a cancelled invite (see Voice.java for why).
// The stand-in's cancels are plain hang-ups, which carry none.
package com.twilio.voice;

public class CallException extends Exception {
    private CallException() {
    }
}
