/*
 * Signs in with a Google account and asks for the email. The constructor builds a client, and
 * getSignIn launches its intent under request code 458. The host forwards its onActivityResult
 * here, which turns the returned intent into an account and passes its ID token and a User to the
 * listener, or an error carrying the API status code.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAuth extends Social {
    private GoogleSignInClient mSignInClient;
    private int RC_SIGN_IN = 458;
    private OnSocialAuthListener mListener;

    public GoogleAuth(Context context, OnSocialAuthListener listener) {
        super(context);
        mListener = listener;
        mSignInClient = initSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or with no listener set, are ignored.
        if (requestCode == RC_SIGN_IN && mListener != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account produces no callback at all.
                if (account != null) {
                    mListener.onSuccess(account.getIdToken(), new User(account));
                }
            } catch (ApiException e) {
                mListener.onError(new Exception(String.format("Google sign in error: failed code=%s",
                        e.getStatusCode())));
            }
        }
    }

    private GoogleSignInClient initSignIn() {
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
        // Passing this works because Social wraps the context given to the constructor.
        return GoogleSignIn.getClient(this, gso);
    }

    public void getSignIn(Activity activity) {
        Intent signInIntent = mSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
