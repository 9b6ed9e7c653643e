// Stand-in for Twilio's Voice SDK: an incoming call: who calls whom, under which call id (see Voice.java for why).
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the call id and caller here; the SDK's CallInvite also offers getTo, accept and reject.
 */
public class CallInvite implements Parcelable {

    private final String callSid;
    private final String from;

    CallInvite(String callSid, String from) {
        this.callSid = callSid;
        this.from = from;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callSid);
        out.writeString(from);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
