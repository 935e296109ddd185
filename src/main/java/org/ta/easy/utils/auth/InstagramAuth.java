/*
 * Signs in through InstagramApp. The constructor creates the app with the client id, secret and
 * callback URL and attaches a listener. getSignIn launches the app's web auth intent under request
 * code 453, and the forwarded result is handed back to the app, which answers through the listener
 * with a Session or an exception.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.taldador.instagram.InstagramApp;
import org.taldador.instagram.Session;

public class InstagramAuth extends Social {
    private static final int REQUESTCODE = 453;
    public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
    public static final String CALLBACK_URL = "http://google.com";

    private InstagramApp instagramApp;
    private OnSocialAuthListener mListener;

    public InstagramAuth(Context context, OnSocialAuthListener listener) {
        super(context);
        mListener = listener;
        instagramApp = initSignIn();
    }

    /**
     * The callbacks read mListener when they run, so each checks it for null first.
     */
    private InstagramApp.OAuthAuthenticationListener getListener() {
        return new InstagramApp.OAuthAuthenticationListener() {
            @Override
            public void onSuccess(Session session) {
                // An empty session ends the flow without calling the listener.
                if (!session.isEmpty()) {
                    if (mListener != null) {
                        mListener.onSuccess(session.getToken(), new User(session));
                    }
                }
            }
            @Override
            public void onFail(Exception exception) {
                if (mListener != null) {
                    mListener.onError(exception);
                }
            }
        };
    }

    private InstagramApp initSignIn() {
        InstagramApp app =
                new InstagramApp(this, CLIENT_ID, CLIENT_SECRET, CALLBACK_URL);
        app.setListener(getListener());
        return app;
    }

    public void getSignIn(Activity activity) {
        Intent signInIntent = instagramApp.getOpenWebAuth();
        activity.startActivityForResult(signInIntent, REQUESTCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The data is passed on whatever the resultCode is, and only the request code is checked.
        if (requestCode == REQUESTCODE) {
            instagramApp.onResult(data);
        }
    }
}
