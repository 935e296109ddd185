// Stand-in for Google sign-in of Google Play services (a sign-in service that cannot run here): makes the sign-in intent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /**
     * An intent for the sign-in screen, which does not exist here: whoever answers it (a test)
     * returns the account in the result data, under the GoogleSignIn.EXTRA_* keys.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.getPackageName());
    }
}
