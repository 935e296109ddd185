/*
 * Holds a taxi service's descriptive data (texts, name, phone prefix, phones, city and map
 * position, requirements, reCAPTCHA value), parsed from a server JSON object that is also kept as
 * raw text. Only the raw JSON is stored: getContentValues writes it out, and the Cursor
 * constructor parses it back through the JSON constructor. To pass the object between Android
 * components, writeToParcel and the Parcel constructor must use the same field order and string
 * framing. The about and hello texts can be returned as HTML spans or as ready TextViews with
 * clickable web links.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;

public class TaxiServiceInfo implements Parcelable
{
    public static final Creator<TaxiServiceInfo> CREATOR = new Creator<TaxiServiceInfo>()
    {
        @Override
        public TaxiServiceInfo createFromParcel(Parcel in)
        {
            return new TaxiServiceInfo(in);
        }

        @Override
        public TaxiServiceInfo[] newArray(int size)
        {
            return new TaxiServiceInfo[size];
        }
    };

    private String _about;
    private String _hello;
    private String _name;
    private String _privacy_policy;
    private String _prefix;
    private String _city;
    private String _json;
    private List<String> _phones = new ArrayList<>();
    /**
     * Starts at (0,0) and stays there unless the JSON has a city, and isCityEmpty depends on that.
     */
    private LatLng _position = new LatLng(0d, 0d);
    private Requirements _requirements;
    private String reCaptcha;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. _phones, _position,
     * _requirements and reCaptcha use Parcel's own methods; the other strings use the
     * length-prefixed UTF-8 helper, so a string written as null comes back as an empty string.
     */
    protected TaxiServiceInfo(Parcel in)
    {
        _about = readString(in);
        _hello = readString(in);
        _name = readString(in);
        _privacy_policy = readString(in);
        _prefix = readString(in);
        _city = readString(in);
        _phones = in.createStringArrayList();
        _position = in.readParcelable(LatLng.class.getClassLoader());
        _json = readString(in);
        _requirements = in.readParcelable(Requirements.class.getClassLoader());
        reCaptcha = in.readString();
    }

    /**
     * With a null object every field keeps its initial value: the strings stay null, there are no
     * phones, the position is (0,0) and there are no requirements. Text keys that are missing
     * become empty strings.
     */
    public TaxiServiceInfo(JSONObject json) throws JSONException
    {
        if (json == null)
        {
            return;
        }
        _json = json.toString();
        _about = json.optString("about", "");
        _hello = json.optString("hello", "");
        _name = json.optString("name", "");
        _prefix = json.optString("prefix", "");
        JSONArray tels = json.optJSONArray("phones");
        if (tels != null)
        {
            for (int i = 0; i < tels.length(); i++)
            {
                _phones.add(tels.getString(i));
            }
        }

        JSONObject requirements = json.optJSONObject("requirements");
        // Requirements is built even when the key is absent, and in that case it receives null.
        // reCaptcha is read only from inside the requirements object.
        _requirements = new Requirements(requirements);
        if (requirements != null && requirements.has("recaptcha")) {
            reCaptcha = requirements.getString("recaptcha");
        }

        // optString without a fallback gives an empty string when the key is absent. An empty
        // value leaves _privacy_policy null, which isPrivacyAvailable reports as false.
        String privacy_policy = json.optString("privacy_policy");
        if (privacy_policy != null && !privacy_policy.isEmpty())
        {
            _privacy_policy = privacy_policy;
        }

        if (json.has("city"))
        {
            // Once city is present, its point object is required: getJSONObject throws
            // JSONException if either one is missing or is not an object. A missing lat or lng
            // falls back to 0.
            JSONObject city = json.getJSONObject("city");
            JSONObject point = city.getJSONObject("point");
            _city = city.optString("name", "");
            _position = new LatLng(point.optDouble("lat", 0d),
                point.optDouble("lng", 0d));
        }
    }

    public TaxiServiceInfo(Cursor cursor) throws JSONException
    {
        // Parses the JSON text in column 0 of the cursor's current row. Malformed text throws
        // JSONException.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues()
    {
        // Stores only the raw JSON, tagged info under val, so every parsed field can be rebuilt
        // from it.
        ContentValues cv = new ContentValues();
        cv.put("val", "info");
        cv.put("title", _json);
        return cv;
    }

    public String getReCaptcha() {
        return reCaptcha;
    }

    public String getPhoneCountryCodePrefixInfo()
    {
        return _prefix;
    }

    public String getAbout()
    {
        return _about;
    }

    public Requirements getRequirements()
    {
        return _requirements;
    }

    public boolean isCityEmpty()
    {
        // True whenever the position is exactly (0,0), which is the value left when the JSON had
        // no city.
        return _position.latitude == 0 && _position.longitude == 0;
    }

    public LatLng getPosition()
    {
        return _position;
    }

    public String getCity()
    {
        return _city;
    }

    public boolean isPrivacyAvailable()
    {
        return _privacy_policy != null && !_privacy_policy.isEmpty();
    }

    public String getPrivacyPolicy()
    {
        return _privacy_policy;
    }

    public Spanned getSpannedAbout()
    {
        // The text holds literal backslash-n pairs rather than newline characters. Each pair
        // becomes a br tag before HTML parsing, so Line1\nLine2 shows as two lines.
        return Html.fromHtml(_about.replace("\\n", "<br/>"));
    }

    public TextView getAboutView(Context context)
    {
        // Inflated without a parent, so the caller must attach it. Linkify adds web-URL spans on
        // top of the HTML spans, and LinkMovementMethod makes both kinds clickable.
        TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.feedback_about, null);
        SpannableString s = new SpannableString(getSpannedAbout());
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tv.setText(s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }

    public String getHello()
    {
        return _hello;
    }

    public Spanned getSpannedHello()
    {
        return Html.fromHtml(_hello.replace("\\n", "<br/>"));
    }

    public TextView getHelloView(Context context)
    {
        TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.feedback_about, null);
        SpannableString s = new SpannableString(getSpannedHello());
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tv.setText(s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }


    public String getName()
    {
        return _name;
    }

    public List<String> getPhones()
    {
        return _phones;
    }

    public boolean isWelcomeAvailable()
    {
        // Trims first, so a hello made only of spaces counts as unavailable.
        return _hello != null && !_hello.trim().isEmpty();
    }

    public boolean isAboutEmpty()
    {
        return _about.isEmpty();
    }

    public boolean isPhonesEmpty()
    {
        return _phones.isEmpty();
    }

    public boolean isNameEmpty()
    {
        return _name.isEmpty();
    }

    @Override
    public String toString()
    {
        return "TaxiServiceInfo{" +
            "_about=" + _about +
            ", _hello=" + _hello +
            ", _name=" + _name +
            ", _privacy_policy=" + _privacy_policy +
            ", _prefix=" + _prefix +
            ", _phones=" + _phones.toString() +
            '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    private String readString(Parcel in)
    {
        // Each string is framed as an int byte count followed by a byte array. The array is sized
        // from that count before readByteArray fills it.
        int len = in.readInt();
        byte[] data = new byte[len];
        in.readByteArray(data);
        return new String(data, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel dest, String s)
    {
        // A null string is written as length zero with an empty array, which keeps the framing
        // intact but reads back as an empty string.
        if (s != null)
        {
            byte[] data = s.getBytes(Charset.forName("UTF-8"));
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        }
        else
        {
            dest.writeInt(0);
            dest.writeByteArray(new byte[0]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the wire format, and the Parcel constructor must match it field for field.
        writeString(dest, _about);
        writeString(dest, _hello);
        writeString(dest, _name);
        writeString(dest, _privacy_policy);
        writeString(dest, _prefix);
        writeString(dest, _city);
        dest.writeStringList(_phones);
        dest.writeParcelable(_position, flags);
        writeString(dest, _json);
        dest.writeParcelable(_requirements, flags);
        dest.writeString(reCaptcha);
    }
}
