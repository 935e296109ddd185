/*
 * Describes which personal-data fields and sign-in methods a service asks for, built from a JSON
 * configuration and passed between components as a Parcelable. The JSON constructor reads
 * phone-length bounds and hands each named sub-object to a nested Field or Auth. Field holds a
 * display flag and a require flag, and Auth holds four sign-in flags. The getters expose these
 * flags as booleans or as View visibility constants ready for layouts. The parcel constructors
 * read values in the same order the writeToParcel methods write them.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.json.JSONObject;

public class Requirements implements Parcelable
{

    /**
     * Fallback phone-length bounds, used when "phone_length" or either of its keys is absent.
     */
    private final int MIN = 8;
    private final int MAX = 15;
    private int phoneLengthMin = MIN;
    private int phoneLengthMax = MAX;
    /**
     * Assigned only by the JSON constructor when its object is non-null. The visibility and
     * required getters read these fields directly, so they assume that constructor received a
     * non-null object.
     */
    private Field firstName;
    private Field lastName;
    private Field middleName;
    private Field email;
    private Auth auth;


    /**
     * Reads in the same order writeToParcel writes; each nested object is rebuilt with its own
     * class loader.
     */
    protected Requirements(Parcel in) {
        phoneLengthMin = in.readInt();
        phoneLengthMax = in.readInt();
        firstName = in.readParcelable(Field.class.getClassLoader());
        lastName = in.readParcelable(Field.class.getClassLoader());
        middleName = in.readParcelable(Field.class.getClassLoader());
        email = in.readParcelable(Field.class.getClassLoader());
        auth = in.readParcelable(Auth.class.getClassLoader());
    }

    /**
     * A missing sub-key gives a null JSONObject, and the Field and Auth constructors then keep
     * their defaults. So with a non-null obj every member is non-null, even for an empty object
     * "{}".
     */
    public Requirements(JSONObject obj)
    {
        if(obj != null){
            JSONObject PhoneObj = obj.optJSONObject("phone_length");
            if (PhoneObj != null) {
                // Each bound falls back on its own, so {"min":10} gives a minimum of 10 and a
                // maximum of 15.
                phoneLengthMin = PhoneObj.optInt("min", MIN);
                phoneLengthMax = PhoneObj.optInt("max", MAX);
            }

            JSONObject firstNameObj = obj.optJSONObject("first_name");
            JSONObject lastNameObj = obj.optJSONObject("last_name");
            JSONObject middleNameObj = obj.optJSONObject("middle_name");
            JSONObject emailObj = obj.optJSONObject("email");
            JSONObject authObj = obj.optJSONObject("auth");
            firstName = new Field(firstNameObj);
            lastName = new Field(lastNameObj);
            middleName = new Field(middleNameObj);
            email = new Field(emailObj);
            auth = new Auth(authObj);
        }
    }

    public static final Creator<Requirements> CREATOR = new Creator<Requirements>() {
        @Override
        public Requirements createFromParcel(Parcel in) {
            return new Requirements(in);
        }

        @Override
        public Requirements[] newArray(int size) {
            return new Requirements[size];
        }
    };

    public int getPhoneMaxLength() {
        return phoneLengthMax;
    }

    public int getPhoneMinLength() {
        return phoneLengthMin;
    }

    public int isFirstNameVisible() {
        // Returns View.VISIBLE or View.GONE, so the result can go straight into setVisibility.
        return firstName._display? View.VISIBLE:View.GONE;
    }
    public int isLastNameVisible() {
        return lastName._display? View.VISIBLE:View.GONE;
    }

    public int isMiddleNameVisible() {
        return middleName._display? View.VISIBLE:View.GONE;
    }

    public int isEmailVisible() {
        return email._display?View.VISIBLE:View.GONE;
    }

    public boolean isPersonalInfoVisible(){
        // True if at least one of the four fields is shown, which lets the whole personal-info
        // section be hidden when none are.
        return firstName._display || lastName._display || middleName._display || email._display;
    }

    public boolean isFirstNameRequired() {
        return firstName._require;
    }

    public boolean isLastNameRequired() {
        return lastName._require;
    }

    public boolean isMiddleNameRequired() {
        return middleName._require;
    }

    public boolean isEmailRequired() {
        return email._require;
    }

    public boolean isSocialAuthAvailable() {
        // Unlike the Field getters, the auth getters check for null and report false when no Auth
        // exists.
        return auth != null && (auth._facebook || auth._google);
    }

    public boolean isAuthFacebookAvailable() {
        return auth != null && (auth._facebook);
    }

    public boolean isAuthGoogleAvailable() {
        return auth != null && (auth._google);
    }

    public boolean isAuthCallAvailable() {
        return auth != null && (auth._call);
    }

    /**
     * Basic authorization here is the SMS flag.
     */
    public boolean isBasicAuthAvailable() {
        return auth != null && (auth._sms);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(phoneLengthMin);
        dest.writeInt(phoneLengthMax);
        dest.writeParcelable(firstName, flags);
        dest.writeParcelable(lastName, flags);
        dest.writeParcelable(middleName, flags);
        dest.writeParcelable(email, flags);
        dest.writeParcelable(auth, flags);
    }

    /**
     * Both flags default to true, so a missing or empty JSON object means the field is shown and
     * required.
     */
    private static class Field implements Parcelable {
        boolean _display = true;
        boolean _require = true;

        private Field(Parcel in) {
            // Only a byte of 1 counts as true.
            _display = in.readByte() == 1;
            _require = in.readByte() == 1;
        }

        Field(JSONObject obj)
        {
            // An empty object is treated like a missing one and keeps both defaults.
            if (null != obj && obj.length()>0) {
                _display = obj.optBoolean("display", true);
                _require = obj.optBoolean("require", true);

            }
        }

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                return new Field(in);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (_display?1:0));
            dest.writeByte((byte) (_require?1:0));
        }
    }

    /**
     * By default only SMS sign-in is on; call, Google and Facebook are off unless the JSON enables
     * them.
     */
    private static class Auth implements Parcelable {
        boolean _sms = true;
        boolean _call = false;
        boolean _google = false;
        boolean _facebook = false;

        Auth(Parcel in)
        {
            // Any non-zero byte counts as true, which matches the 1 and 0 written by
            // writeToParcel.
            _sms = in.readByte() != 0;
            _call = in.readByte() != 0;
            _google = in.readByte() != 0;
            _facebook = in.readByte() != 0;
        }

        Auth(JSONObject obj)
        {
            // Keys absent from a non-empty object keep the same defaults. For example,
            // {"google":true} gives sms true, call false, google true and facebook false.
            if (null != obj && obj.length()>0) {
                _sms = obj.optBoolean("sms", true);
                _call = obj.optBoolean("call", false);
                _google = obj.optBoolean("google", false);
                _facebook = obj.optBoolean("facebook", false);
            }
        }

        public static final Creator<Auth> CREATOR = new Creator<Auth>() {
            @Override
            public Auth createFromParcel(Parcel in) {
                return new Auth(in);
            }

            @Override
            public Auth[] newArray(int size) {
                return new Auth[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is sms, call, google, facebook, matching the Parcel constructor.
            dest.writeByte((byte) (_sms?1:0));
            dest.writeByte((byte) (_call?1:0));
            dest.writeByte((byte) (_google?1:0));
            dest.writeByte((byte) (_facebook?1:0));
        }
    }
}
