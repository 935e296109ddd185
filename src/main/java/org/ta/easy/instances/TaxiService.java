/*
 * Holds the connection and display settings of one taxi service, such as host, protocol, id,
 * location, currency, form, tariffs and settings, and builds request URLs from them. One shared
 * instance from getInstance is updated in place by changeTaxi and the setters. Other instances are
 * built from server JSON or from a database cursor whose second column holds that JSON, and
 * getContentValues stores the id and raw JSON back. Parcelling uses a length-prefixed UTF-8 string
 * encoding, so writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package org.ta.easy.instances;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.utils.base.BaseHelper;

public class TaxiService implements Comparable<TaxiService>, Parcelable
{
    /**
     * Created when the class loads; getInstance always returns this same object, so changes made
     * through it are seen by every caller.
     */
    private static final TaxiService ourInstance = new TaxiService();

    public static TaxiService getInstance()
    {
        return ourInstance;
    }

    private String userResponseToken = " ";

    /**
     * The raw JSON this object was built from; it stays null for objects made with the no-argument
     * constructor.
     */
    private String json;

    /**
     * Kept with its "://" suffix; getServiceUri strips the suffix and lowercases the rest to get
     * the URI scheme.
     */
    private String _protocol = "http://";
    private String _ip = "";
    /**
     * Path used by the no-argument getServiceUri; the overload with a path ignores it.
     */
    private String _path = "/taxi/client_app/get_taxi_light.php";
    private int _id = 0;
    private String _countryCode;
    private String _name;
    private String _city = "";
    private String _country = "";
    private LatLng _latlng = new LatLng(46.975484, 31.99387);
    private String _phoneFormat;
    private String _currency;
    private boolean _cashless_payment;
    /**
     * A string resource id, not text; getMeasure resolves it against a Context.
     */
    private int _measure = R.string.measure_global;
    private TaxiServiceTariffs _tariffs = new TaxiServiceTariffs();
    private FormStatus _form;

    private List<AddressPush> _topOrders = new ArrayList<>();
    private List<AddressPush> _topOrdersTo = new ArrayList<>();

    private TaxiServiceSettings _settings = new TaxiServiceSettings();

    /**
     * Copies only the identity and connection fields. The path, country code, raw JSON, measure,
     * tariffs, settings, top-order lists, token and server version keep their current values.
     */
    public void changeTaxi(TaxiService obj)
    {
        this._ip = obj._ip;
        this._id = obj._id;
        this._name = obj._name;
        this._city = obj._city;
        this._country = obj._country;
        this._latlng = obj._latlng;
        this._currency = obj._currency;
        this._cashless_payment = obj._cashless_payment;
        this._form = obj._form;
        this._phoneFormat = obj._phoneFormat;
        this._protocol = obj._protocol;
    }
    public TaxiService(){}
    public TaxiService(Cursor cur) throws JSONException {
        // Column index 1 must hold the JSON string saved by getContentValues; a malformed string
        // throws JSONException.
        this(new JSONObject(cur.getString(1)));
    }

    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();

        // The keys "srv_id" and "setting" are the column names; the cursor constructor later reads
        // the JSON back from the second column.
        values.put("srv_id", _id);
        values.put("setting", json);

        return values;
    }

    public TaxiService(JSONObject obj)
    {
        json = obj.toString();
        // optString gives "" and optInt gives 0 for missing keys. A response without "id_taxi"
        // therefore leaves _id at 0, and isEmpty() reports true.
        _ip = obj.optString("ip");
        _id = obj.optInt("id_taxi");
        _name = obj.optString("name");
        _city = obj.optString("city");
        _country = obj.optString("country");
        _latlng = new LatLng(obj.optDouble("lat", 0), obj.optDouble("lng", 0));
        _currency = obj.optString("currency");
        // The value is read as text and compared without case, so both a JSON boolean true and the
        // string "TRUE" enable cashless payment.
        _cashless_payment = obj.optString("use_cashless_payment", "false").equalsIgnoreCase("true");
        _form = new FormStatus(obj.optString("user_info"));

        _phoneFormat = obj.optString("phone_format");
        if(obj.has("ip_http"))
        {
            String protocol = obj.optString("ip_http", "");
            if(!protocol.isEmpty())
                _protocol = obj.optString("ip_http");
        }
    }

    public String get_UserResponseToken() {
        return userResponseToken;
    }

    public void set_UserResponseToken(String userResponseToken) {
        this.userResponseToken = userResponseToken;
    }

    // version string in the form major.minor.patch
    private String server_version;
    public int getApi() {
        // Expects setApi to have stored at least three dot-separated integers; otherwise splitting
        // or parsing throws. For example, "2.3.4" gives 2*100 + 3*10 + 4 = 234.
        String[] v = server_version.split("\\.");
        return Integer.parseInt(v[0])*100 + Integer.parseInt(v[1])*10 + Integer.parseInt(v[2]);
    }
    public void setApi(String version) {
        server_version = version;
    }

    public String getJson()
    {
        return json;
    }
    public String getIp()
    {
        return _ip;
    }

    public int getId()
    {
        return _id;
    }
    public void setId(int id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public String getCity()
    {
        return _city;
    }

    public void setCity(String city)
    {
        _city = city;
    }

    public String getCountry()
    {
        return _country;
    }
    public void setCountry(String country)
    {
        _country = country;
    }

    public LatLng getLatLng()
    {
        return _latlng;
    }
    public void setLatLng(LatLng latlng)
    {
        _latlng = latlng;
    }
    public String getPhoneFormat()
    {
        return _phoneFormat;
    }
    public void setPhoneFormat(String format)
    {
        _phoneFormat = format;
    }
    public void setCurrency(String c)
    {
        this._currency = c;
    }
    public String getCurrency()
    {
        return _currency;
    }

    public void setCashless(boolean b)
    {
        _cashless_payment = b;
    }
    public boolean getCashless()
    {
        return _cashless_payment;
    }

    public void setMeasure(int m)
    {
        _measure = m;
    }
    public String getMeasure(Context context)
    {
        return context.getString(_measure);
    }

    public List<TaxiServiceTariffs.Tariff> getTariffsList()
    {
        return  _tariffs.getTariffList();
    }
    public void setTariffsList(TaxiServiceTariffs tariffs)
    {
        _tariffs = tariffs;
    }

    public String getCountryCode()
    {
        return _countryCode;
    }
    public void setCountryCode(String c)
    {
        _countryCode = c;
    }

    public FormStatus getForm()
    {
        return _form;
    }

    public TaxiServiceSettings getSettings()
    {
        return  _settings;
    }
    public void setSettings(TaxiServiceSettings s, Activity a)
    {
        // Besides replacing the in-memory settings, this saves them through BaseHelper using the
        // application context, so the Activity is only a source of that context.
        _settings = s;

        BaseHelper baseHelper = new BaseHelper(a.getApplicationContext());
        baseHelper.addSettings(s.getContentValues());
    }

    public String getProtocol()
    {
        return _protocol;
    }

    public void setProtocol(String protocol)
    {
        _protocol = protocol;
    }

    public String getUrlString()
    {
        return getServiceUri().build().toString();
    }

    public String getUrlString(String path)
    {
        return getServiceUri(path).build().toString();
    }

    public String getPromoUri(String promo)
    {
        // Forces the "http" scheme whatever _protocol holds. For example, promo "ABC" with id 7
        // adds "?promo=ABC&id_taxi=7" after "/taxi/bonus/".
        return getServiceUri("/taxi/bonus/").scheme("http")
                .appendQueryParameter("promo", promo)
                .appendQueryParameter("id_taxi", String.valueOf(_id))
                .build().toString();
    }

    public Uri.Builder getServiceUri()
    {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(_path);
    }

    public Uri.Builder getServiceUri(String path)
    {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(path);
    }

    public List<AddressPush> getTopOrders()
    {
        return _topOrders;
    }
    public void setTopOrders(List<AddressPush> l)
    {
        _topOrders = l;
    }
    public List<AddressPush> getTopOrdersTo()
    {
        return _topOrdersTo;
    }
    public void setTopOrdersTo(List<AddressPush> l)
    {
        _topOrdersTo = l;
    }

    public boolean isEmpty() {
        // A service counts as empty without a non-zero id or a non-empty host, which is the state
        // of a default-constructed object.
        return (_id == 0 || _ip == null || _ip.isEmpty());
    }

    @Override
    public String toString() {
        return "TaxiService{" +
                ", protocol='" + _protocol + '\'' +
                ", ip='" + _ip + '\'' +
                ", path='" + _path + '\'' +
                ", id=" + _id +
                ", countryCode='" + _countryCode + '\'' +
                ", name='" + _name + '\'' +
                ", city='" + _city + '\'' +
                ", country='" + _country + '\'' +
                ", latlang =" + _latlng +
                ", phoneFormat='" + _phoneFormat + '\'' +
                ", currency='" + _currency + '\'' +
                ", form=" + _form +
                ", settingsView=" + _settings +
                '}';
    }

    @Override
    public int compareTo(TaxiService newTaxiServ) {
        // Only the uppercased first letter of the name is compared, so names sharing it compare as
        // equal. An empty name sorts first.
        return (this._name.isEmpty() ? 0 : this._name.toUpperCase().charAt(0))
                - (newTaxiServ.getName().isEmpty() ? 0 : newTaxiServ.getName().toUpperCase().charAt(0));
    }

    private String readString(Parcel in)
    {
        // The leading int sizes the buffer. readByteArray needs that buffer to match the stored
        // array length, so the prefix must come from writeString.
        int length = in.readInt();
        byte[] payload = new byte[length];
        in.readByteArray(payload);
        return new String(payload, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel out, String data)
    {
        // A null string is written as a zero-length payload, so it comes back as "" rather than
        // null after parcelling.
        if(null != data)
        {
            byte[] payload = data.getBytes(Charset.forName("UTF-8"));
            out.writeInt(payload.length);
            out.writeByteArray(payload);
        }
        else
        {
            out.writeInt(0);
            out.writeByteArray(new byte[0]);
        }
    }

    protected TaxiService(Parcel in) {
        // Reads in the exact order writeToParcel writes; strings use the private length-prefixed
        // format, not Parcel.readString.
        json = readString(in);
        _protocol = readString(in);
        _ip = readString(in);
        _path = readString(in);
        _id = in.readInt();
        _countryCode = readString(in);
        _name = readString(in);
        _city = readString(in);
        _country = readString(in);
        _latlng = in.readParcelable(LatLng.class.getClassLoader());
        _phoneFormat = readString(in);
        _currency = readString(in);
        _cashless_payment = in.readByte() != 0;
        _measure = in.readInt();
        _tariffs = in.readParcelable(TaxiServiceTariffs.class.getClassLoader());
        _form = in.readParcelable(FormStatus.class.getClassLoader());
        // Each list is rebuilt as a new ArrayList through AddressPush.CREATOR.
        _topOrders = in.createTypedArrayList(AddressPush.CREATOR);
        _topOrdersTo = in.createTypedArrayList(AddressPush.CREATOR);
        _settings = in.readParcelable(TaxiServiceSettings.class.getClassLoader());
    }

    public static final Creator<TaxiService> CREATOR = new Creator<TaxiService>() {
        @Override
        public TaxiService createFromParcel(Parcel in) {
            return new TaxiService(in);
        }

        @Override
        public TaxiService[] newArray(int size) {
            return new TaxiService[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the wire layout and must stay in step with the Parcel
        // constructor.
        writeString(dest, json);
        writeString(dest, _protocol);
        writeString(dest, _ip);
        writeString(dest, _path);
        dest.writeInt(_id);
        writeString(dest, _countryCode);
        writeString(dest, _name);
        writeString(dest, _city);
        writeString(dest, _country);
        dest.writeParcelable(_latlng, flags);
        writeString(dest, _phoneFormat);
        writeString(dest, _currency);
        dest.writeByte((byte) (_cashless_payment ? 1 : 0));
        dest.writeInt(_measure);
        dest.writeParcelable(_tariffs, flags);
        dest.writeParcelable(_form, flags);
        dest.writeTypedList(_topOrders);
        dest.writeTypedList(_topOrdersTo);
        dest.writeParcelable(_settings, flags);
    }
}
