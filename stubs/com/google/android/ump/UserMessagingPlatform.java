/* Stand-in for the User Messaging Platform's entry point (see ConsentInformation). */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
                                       final OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real platform, which downloads the form, this stub builds one locally
                // whenever consent status is still REQUIRED.
                if (ConsentInformation.INSTANCE.isConsentFormAvailable()) {
                    success.onConsentFormLoadSuccess(new ConsentForm());
                } else {
                    failure.onConsentFormLoadFailure(new FormError(1, "No consent form available"));
                }
            }
        });
    }
}
