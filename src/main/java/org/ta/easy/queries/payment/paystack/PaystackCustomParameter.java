/*
 * Holds the values needed to continue a Paystack card payment: the access code, reference and
 * authorization url from the server's reply, plus a token that the caller sets separately. It is
 * Parcelable so it can travel in an Intent extra, and the Parcel constructor reads the four
 * strings in the same order that writeToParcel writes them.
 */
package org.ta.easy.queries.payment.paystack;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PaystackCustomParameter implements Parcelable
{
    private String accessCode = "";
    private String token = "";
    private String reference = "";
    /**
     * Unlike the other fields it starts as null, and only update assigns it.
     */
    private String authUrl;

    public PaystackCustomParameter() {}

    /**
     * The read order must match writeToParcel exactly; swapping two reads would quietly exchange
     * their values.
     */
    protected PaystackCustomParameter(Parcel in) {
        accessCode = in.readString();
        token = in.readString();
        reference = in.readString();
        authUrl = in.readString();
    }

    public static final Creator<PaystackCustomParameter> CREATOR = new Creator<PaystackCustomParameter>()
    {
        @Override
        public PaystackCustomParameter createFromParcel(Parcel in)
        {
            return new PaystackCustomParameter(in);
        }

        @Override
        public PaystackCustomParameter[] newArray(int size)
        {
            return new PaystackCustomParameter[size];
        }
    };

    public PaystackCustomParameter(JSONObject json)
    {
        update(json);
    }

    public void update(JSONObject json)
    {
        // A null object leaves every field as it was; token is never touched here, so it survives
        // an update.
        if (json != null)
        {
            // optString returns "" for a missing key, so these three fields stay non-null after an
            // update.
            accessCode = json.optString("access_code");
            authUrl = json.optString("authorization_url");
            reference = json.optString("reference");
        }
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public Uri.Builder getUrl()
    {
        // Returns a builder so callers can append parameters to the authorization url; authUrl is
        // passed to parse as it is, so the result depends on update having run.
        return Uri.parse(authUrl).buildUpon();
    }

    public String getAccessCode()
    {
        return accessCode;
    }

    public boolean isEmpty()
    {
        // True if any of the three strings is empty; because token starts as "", an instance built
        // from JSON stays empty until setToken supplies a non-empty value.
        return reference.isEmpty() || accessCode.isEmpty() || token.isEmpty();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(accessCode);
        parcel.writeString(token);
        parcel.writeString(reference);
        parcel.writeString(authUrl);
    }
}
