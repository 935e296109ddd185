// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): starts the login and reads its result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * The login screen does not exist here: logInWithReadPermissions starts an intent for result
 * with REQUEST_CODE, and whoever answers it (a test) returns RESULT_OK with EXTRA_TOKEN,
 * EXTRA_USER_ID and optionally EXTRA_EXPIRES (epoch ms, default in 60 days), EXTRA_PROFILE (JSON
 * the me request answers) or EXTRA_ERROR; RESULT_CANCELED is a cancelled login.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();
    private Collection<String> requestedPermissions = new ArrayList<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
            callback.onError(new FacebookException(error != null ? error : "Unexpected call to LoginManager.onActivityResult"));
            return;
        }
        JSONObject profile = null;
        String json = data.getStringExtra(EXTRA_PROFILE);
        try {
            if (json != null) profile = new JSONObject(json);
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        long expires = data.getLongExtra(EXTRA_EXPIRES, System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                new Date(expires), profile);
        callback.onSuccess(new LoginResult(token, new HashSet<>(requestedPermissions)));
    }
}
