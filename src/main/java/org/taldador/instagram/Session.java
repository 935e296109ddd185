/*
 * Holds the token and user id from the token response and, once setValue has run, the username,
 * full name and picture URL from the profile response.
 */
package org.taldador.instagram;

import android.net.Uri;

import org.json.JSONObject;

public class Session {

	private String token;
	private String id;
	private String[] info;

	Session(JSONObject jsonObject) {
		if (jsonObject != null) {
			// Both keys must exist, otherwise the token stays null and isEmpty reports true.
			if (jsonObject.has("access_token") && jsonObject.has("user")) {
				token = jsonObject.optString("access_token");
				id = jsonObject.optJSONObject("user").optString("id");
			}
		}
	}

	void setValue(JSONObject jsonObject) {
		if(!jsonObject.has("data")) {
			return;
		}
		jsonObject = jsonObject.optJSONObject("data");
		if(jsonObject == null) {
			return;
		}
		String name = jsonObject.optString("username");
		String picture = jsonObject.optString("profile_picture");
		String fullName = jsonObject.optString("full_name");

		// The order matters: getName, getFullName and getPicture read indexes 0, 1 and 2.
		info = new String[]{name, fullName,picture};
	}

	public String getToken() {
		return token;
	}

	String getId() {
		return id;
	}

	public String getName() {
		if(info == null || info.length == 0) {
			return "";
		}
		return info[0];
	}

	public String getFullName() {
		if(info == null || info.length <= 1) {
			return "";
		}
		return info[1];
	}

	/**
	 * Returns Uri.EMPTY until setValue has stored profile data.
	 */
	public Uri getPicture() {
		if(info == null || info.length <= 2) {
			return Uri.EMPTY;
		}
		return Uri.parse(info[2]).buildUpon().build();
	}

	public boolean isEmpty() {
		return getToken() == null;
	}
}
