// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): answer of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookException error;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** The failure, or null when the request succeeded. */
    public FacebookException getError() {
        return error;
    }
}
