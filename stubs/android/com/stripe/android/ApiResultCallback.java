// Stand-in for stripe-android's ApiResultCallback (the served SDK versions whose API the app calls are not served here):
// the answer of a Stripe call, delivered on the main thread.
package com.stripe.android;

import androidx.annotation.NonNull;

public interface ApiResultCallback<ResultType> {
    void onSuccess(@NonNull ResultType result);

    void onError(@NonNull Exception e);
}
