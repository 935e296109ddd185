// Stand-in for SafetyNet reCAPTCHA of Google Play services (a sign-in check that cannot run here): entry point.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
