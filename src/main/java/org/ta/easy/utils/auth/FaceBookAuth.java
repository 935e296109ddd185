/*
 * Runs Facebook login and reports the result through OnSocialAuthListener. The constructor
 * registers a login callback with the LoginManager singleton, and getSignIn starts login asking
 * for public_profile and email. The host must forward its onActivityResult here so the callback
 * manager can deliver the outcome. A valid token then triggers an asynchronous Graph "me" request,
 * and its JSON becomes a User passed to onSuccess with the token string.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FaceBookAuth extends Social {
    private CallbackManager callbackManager;

    public FaceBookAuth(Context context, final OnSocialAuthListener listener) {
        super(context);
        // The callback manager exists only when a listener is given; without one, onActivityResult
        // ignores the results.
        if (listener != null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken currentAccessToken = loginResult.getAccessToken();
                        // A null or expired token is reported as an error instead of fetching the
                        // profile.
                        if (currentAccessToken != null && !currentAccessToken.isExpired() ) {
                            getUserProfile(currentAccessToken, listener);
                        }
                        else {
                            listener.onError(new Exception("Facebook sign in error!"));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(error);
                    }
                });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void getSignIn(Activity activity) {

        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "email"));
    }

    private void getUserProfile(final AccessToken currentAccessToken, final OnSocialAuthListener listener) {
        GraphRequest request =
                GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // If object is null, User(JSONObject) fills empty strings, and onSuccess
                        // still fires with an empty profile.
                        if (listener != null)
                            listener.onSuccess(currentAccessToken.getToken(), new User(object));
                    }
                });
        Bundle parameters = new Bundle();
        // picture.width(200) nests the image address under picture.data.url, which is where User
        // reads the avatar.
        parameters.putString("fields", "first_name, last_name, middle_name, name, email, picture.width(200)");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
