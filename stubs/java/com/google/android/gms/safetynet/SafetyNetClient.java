// Stand-in for SafetyNet reCAPTCHA of Google Play services (a sign-in check that cannot run here): passes the check.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {
    /** Status code of a missing or bad site key (SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY). */
    private static final int RECAPTCHA_INVALID_SITEKEY = 12007;

    SafetyNetClient() {
    }

    /**
     * Completes with a fresh token for a non-empty site key, as when the user passes the
     * challenge; fails with ApiException RECAPTCHA_INVALID_SITEKEY for an empty one.
     */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(RECAPTCHA_INVALID_SITEKEY)));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha-" + UUID.randomUUID()));
    }
}
