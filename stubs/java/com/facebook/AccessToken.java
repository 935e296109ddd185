// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): the token a login gives.
package com.facebook;

import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final Date expires;
    private final JSONObject profile;

    /** Made by LoginManager; profile is what a me request with this token answers (may be null). */
    public AccessToken(String token, String userId, Date expires, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    JSONObject getProfile() {
        return profile;
    }
}
