/*
 * Base for the social sign-in helpers and the profile type they return. Being a ContextWrapper
 * lets each helper pass itself where a Context is needed. onActivityResult is the hook the host
 * activity calls with its results. User is a Parcelable profile built from a Facebook Graph JSON
 * object, a Google account or an Instagram session, so it can travel in a Bundle or Intent.
 */
package org.ta.easy.utils.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.taldador.instagram.Session;

public abstract class Social extends ContextWrapper {
    public Social(Context base) {
        super(base);
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public static class User implements Parcelable {
        private String _name;
        private String _first_name;
        private String _last_name;
        private String _email;
        private Uri _avatar;

        /**
         * optString gives an empty string for a missing key. The avatar is set only from a
         * non-empty picture.data.url and otherwise stays null; a null object gives empty strings
         * and Uri.EMPTY.
         */
        User(JSONObject object) {
            if (object != null) {
                _name = object.optString("name");
                _first_name = object.optString("first_name");
                _last_name = object.optString("last_name");
                _email = object.optString("email");
                if (object.has("picture")) {
                    JSONObject picture = object.optJSONObject("picture");
                    if (picture != null && picture.has("data")) {
                        JSONObject data = picture.optJSONObject("data");
                        if (data != null && data.has("url")) {
                            String ava = data.optString("url", "");
                            if (!ava.isEmpty())
                                _avatar = Uri.parse(ava);
                        }
                    }
                }
            } else {
                _name = "";
                _first_name = "";
                _last_name = "";
                _email = "";
                _avatar = Uri.EMPTY;
            }
        }

        User(GoogleSignInAccount account) {
            // Values come straight from the account and may themselves be null; only a null
            // account gives empty strings.
            _name = account != null ? account.getDisplayName() : "";
            _first_name = account != null ? account.getGivenName() : "";
            _last_name = account != null ? account.getFamilyName() : "";
            _email = account != null ? account.getEmail() : "";
            _avatar = account != null ? account.getPhotoUrl() : Uri.EMPTY;
        }

        User(Session session) {
            // The name needs a non-empty session, the first name holds the session's full name,
            // and the last name and email are always empty.
            _name = session != null && !session.isEmpty() ? session.getName() : "";
            _first_name = session != null ? session.getFullName() : "";
            _last_name = "";
            _email = "";
            _avatar = session != null ? session.getPicture() : Uri.EMPTY;
        }

        public String getEmail() {
            return _email;
        }

        public String getFirstName() {
            return _first_name;
        }

        public String getLastName() {
            return _last_name;
        }

        public String getName() {
            return _name;
        }

        @Override
        public String toString() {
            return "name: " + _name + "\n" +
                    "first_name: " + _first_name + "\n" +
                    "last_name: " + _last_name + "\n" +
                    "email: " + _email + "\n" +
                    "ava: " + String.valueOf(_avatar);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reads in User(Parcel): name, first name, last name,
            // email, avatar.
            dest.writeString(_name);
            dest.writeString(_first_name);
            dest.writeString(_last_name);
            dest.writeString(_email);
            dest.writeParcelable(_avatar, flags);
        }

        /**
         * Parcelable needs this static CREATOR field to rebuild a User from a parcel.
         */
        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            public User[] newArray(int size) {
                return new User[size];
            }
        };

        User(Parcel in) {
            _name = in.readString();
            _first_name = in.readString();
            _last_name = in.readString();
            _email = in.readString();
            // Uri's class loader lets readParcelable find the Uri creator; an avatar written as
            // null reads back as null.
            _avatar = in.readParcelable(Uri.class.getClassLoader());
        }
    }
}
