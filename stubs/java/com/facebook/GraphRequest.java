// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): the "me" profile request.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the profile that came with the login (AccessToken's profile), limited to the
 * requested "fields", on the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                FacebookException error = null;
                if (accessToken == null || accessToken.isExpired()) {
                    error = new FacebookException("An active access token must be used to query information about the current user.");
                } else if (accessToken.getProfile() == null) {
                    error = new FacebookException("No profile for this user.");
                } else {
                    object = select(accessToken.getProfile(), parameters.getString("fields"));
                }
                if (callback != null) callback.onCompleted(object, new GraphResponse(object, error));
            }
        });
    }

    /** The profile's entries named in fields ("a, b, picture.width(200)"), or all without fields. */
    private static JSONObject select(JSONObject profile, String fields) {
        if (fields == null) return profile;
        JSONObject object = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim().split("[.{(]")[0];
                if (profile.has(name)) object.put(name, profile.get(name));
            }
            if (profile.has("id")) object.put("id", profile.get("id"));
        } catch (JSONException e) {
            return null;
        }
        return object;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
