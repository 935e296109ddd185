/*
 * Holds a taxi service's feature switches and map configuration, read from a server JSON object
 * whose raw text is kept for storage. Each switch gets its own default when its key is absent, and
 * these JSON defaults can differ from the field initializers used by the no-argument constructor.
 * getContentValues stores the raw JSON, and the Cursor constructor parses it back through the JSON
 * constructor. For passing between Android components, writeToParcel and the Parcel constructor
 * share one fixed order: each boolean as a single byte, ints, and length-prefixed UTF-8 strings.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.map.MapType;

public class TaxiServiceSettings implements Parcelable
{
    public static final Creator<TaxiServiceSettings> CREATOR = new Creator<TaxiServiceSettings>()
    {
        @Override
        public TaxiServiceSettings createFromParcel(Parcel in)
        {
            return new TaxiServiceSettings(in);
        }

        @Override
        public TaxiServiceSettings[] newArray(int size)
        {
            return new TaxiServiceSettings[size];
        }
    };


    //all car on map
    private boolean showCarsOnMap;
    private boolean useBonusSystem;
    private boolean selectCar;
    // if on true than will be order with date and time
    private boolean useAdvancedOrder;
    private boolean useHandAddressPriority;

    private boolean cardPayEnable;
    //Show link on invoice (Запросить счет)
    private boolean showRequestInvoice;

    private boolean requireEndAddress;
    //показывать телефон водителя когда вудет определен
    private boolean showDriverPhone;

    /**
     * Field initializers only take effect through the no-argument constructor or a null JSON
     * object. The JSON constructor overwrites every field with its own default.
     */
    private boolean showPayCard = true;

    private MapType mapType = MapType.OSM;
    private String mapKey;
    private String mapTilesUrl;
    private String mapGeocodeUrl;

    private String _json;
    /**
     * -1 remains only when no JSON was parsed. From JSON, an absent tariff_default gives 0.
     */
    private int _tariff_default = -1;
    private boolean _privacy = false;
    private int _pay_sys_id;

    private boolean _local_autocomplete = false;
    private boolean _places_on_map = true;
    private boolean _show_address_dlg = true;
    private boolean _use_driver_rate = true;
    private boolean _show_tariffs_dlg = false;

    /**
     * Leaves every field at its initializer: for example, map type OSM, default tariff -1, and the
     * pay card, address dialog and driver rating switched on.
     */
    public TaxiServiceSettings()
    {

    }

    protected TaxiServiceSettings(Parcel in)
    {
        // Each boolean is one byte, 1 or 0, and any non-zero byte reads back as true. The order
        // must match writeToParcel exactly.
        showCarsOnMap = in.readByte() != 0;
        useBonusSystem = in.readByte() != 0;
        selectCar = in.readByte() != 0;
        useAdvancedOrder = in.readByte() != 0;
        useHandAddressPriority = in.readByte() != 0;
        cardPayEnable = in.readByte() != 0;
        showRequestInvoice = in.readByte() != 0;
        showPayCard = in.readByte() != 0;

        // The map type is sent as its enum ordinal, with -1 standing for null. Reordering the
        // MapType constants would therefore change which value is decoded.
        int tmpMapType = in.readInt();
        mapType = tmpMapType == -1 ? null : MapType.values()[tmpMapType];
        // A string written as null comes back as an empty string.
        mapKey = readString(in);
        mapTilesUrl = readString(in);
        mapGeocodeUrl = readString(in);
        requireEndAddress = in.readByte() != 0;
        showDriverPhone = in.readByte() != 0;
        _tariff_default = in.readInt();
        _privacy = in.readByte() != 0;

        _local_autocomplete = in.readByte() != 0;
        _places_on_map = in.readByte() != 0;
        _show_address_dlg = in.readByte() != 0;
        _use_driver_rate = in.readByte() != 0;
        _show_tariffs_dlg = in.readByte() != 0;

        _pay_sys_id = in.readInt();
        _json = readString(in);
    }

    public TaxiServiceSettings(JSONObject json)
    {
        if (json == null)
        {
            return;
        }
        // Kept verbatim so that getContentValues can store the exact server object.
        _json = json.toString();
        cardPayEnable = json.optBoolean("card_pay_enable", false);
        showRequestInvoice = json.optBoolean("show_request_invoice", false);
        // When their keys are absent, show_cars, show_driver_phone, show_pay_card,
        // show_places_on_map, show_address_dlg and use_driver_rate default to true; every other
        // flag defaults to false.
        showCarsOnMap = json.optBoolean("show_cars", true);
        useBonusSystem = json.optBoolean("use_bonus_system", false);
        selectCar = json.optBoolean("select_car", false);
        useHandAddressPriority = json.optBoolean("hand_address_priority", false);
        useAdvancedOrder = json.optBoolean("use_advanced_order", false);
        // The server sends the map type as an int. An absent key gives OSM (ID 5).
        mapType = MapType.getMapType(json.optInt("map_type", 5));
        // An absent map_key gives a single space, not an empty string. map_tiles and map_geocoder
        // fall back to empty strings through optString.
        mapKey = json.optString("map_key", " ");
        mapTilesUrl = json.optString("map_tiles");
        mapGeocodeUrl = json.optString("map_geocoder");
        requireEndAddress = json.optBoolean("require_end_address", false);
        showDriverPhone = json.optBoolean("show_driver_phone", true);

        showPayCard = json.optBoolean("show_pay_card", true);
        _tariff_default = json.optInt("tariff_default", 0);
        _privacy = json.optBoolean("privacy_policy_agree", false);
        _local_autocomplete = json.optBoolean("use_local_autocomplete", false);
        _places_on_map = json.optBoolean("show_places_on_map", true);
        _show_address_dlg = json.optBoolean("show_address_dlg", true);

        _use_driver_rate = json.optBoolean("use_driver_rate", true);
        _show_tariffs_dlg = json.optBoolean("show_tariffs_dlg", false);

        _pay_sys_id = json.optInt("payment_system", 0);

    }
    public TaxiServiceSettings(Cursor cursor) throws JSONException
    {
        // Parses the JSON text in column 0 of the cursor's current row. Malformed text throws
        // JSONException, while a parsed object with missing keys just gets the defaults.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues()
    {
        ContentValues cv = new ContentValues();
        // Stores only the raw JSON, tagged setup under val, which separates this row from the info
        // and tariff rows built by the sibling classes.
        cv.put("val", "setup");
        cv.put("title", _json);
        return cv;
    }

    public boolean isTariffsDialogNeedOpen() {
        return _show_tariffs_dlg;
    }

    public int getIdPaymentSys()
    {
        return _pay_sys_id;
    }

    public boolean getPrivacyPolicyAgree()
    {
        return _privacy;
    }

    public boolean isServiceAutoComplete()
    {
        return _local_autocomplete;
    }

    public boolean isServiceAllowPlacesOnMap()
    {
        return _places_on_map;
    }

    public boolean isServiceRequiredAddressParams()
    {
        return _show_address_dlg;
    }

    public boolean isUseDriverRate()
    {
        return _use_driver_rate;
    }

    public int getTariffDefault()
    {
        return _tariff_default;
    }

    public boolean isShowCarsOnMap()
    {
        return showCarsOnMap;
    }


    public boolean isUseBonusSystem()
    {
        return useBonusSystem;
    }

    public boolean isCarSelectAvailable()
    {
        return selectCar;
    }

    public boolean isUseAdvancedOrder()
    {
        return useAdvancedOrder;
    }

    public boolean isUseHandAddressPriority()
    {
        return useHandAddressPriority;
    }

    public boolean isCardPayEnable()
    {
        return cardPayEnable;
    }

    public boolean isShowRequestInvoice()
    {
        return showRequestInvoice;
    }

    public boolean isRequireEndAddress()
    {
        return requireEndAddress;
    }

    public boolean isShowDriverPhone()
    {
        return showDriverPhone;
    }

    public boolean isShowPayCard()
    {
        return showPayCard;
    }

    public MapType getMapType()
    {
        return mapType;
    }

    public String getMapKey()
    {
        return mapKey;
    }

    public String getMapGeocodeUrl()
    {
        return mapGeocodeUrl;
    }

    public String getMapTilesUrl()
    {
        return mapTilesUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "TaxiServiceSettings{" +
            "showCarsOnMap=" + showCarsOnMap +
            ", useBonusSystem=" + useBonusSystem +
            ", selectCar=" + selectCar +
            ", useAdvancedOrder=" + useAdvancedOrder +
            ", useHandAddressPriority=" + useHandAddressPriority +
            ", cardPayEnable=" + cardPayEnable +
            ", requireEndAddress=" + requireEndAddress +
            ", showDriverPhone=" + showDriverPhone +
            '}';
    }

    private String readString(Parcel in)
    {
        // Reads the frame written by writeString: an int byte count, then a byte array of that
        // size, decoded as UTF-8.
        int len = in.readInt();
        byte[] data = new byte[len];
        in.readByteArray(data);
        return new String(data, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel dest, String s)
    {
        // null is framed as length zero, so it reads back as an empty string rather than null.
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
        // Wire order is eight flags, the map type ordinal, three map strings, two flags, the
        // default tariff, the privacy flag, five more flags, the payment system id and the raw
        // JSON. Any change here needs the same change in the Parcel constructor.
        dest.writeByte((byte) (showCarsOnMap ? 1 : 0));
        dest.writeByte((byte) (useBonusSystem ? 1 : 0));
        dest.writeByte((byte) (selectCar ? 1 : 0));
        dest.writeByte((byte) (useAdvancedOrder ? 1 : 0));
        dest.writeByte((byte) (useHandAddressPriority ? 1 : 0));
        dest.writeByte((byte) (cardPayEnable ? 1 : 0));
        dest.writeByte((byte) (showRequestInvoice ? 1 : 0));
        dest.writeByte((byte) (showPayCard ? 1 : 0));
        dest.writeInt(mapType == null ? -1 : mapType.ordinal());
        writeString(dest, mapKey);
        writeString(dest, mapTilesUrl);
        writeString(dest, mapGeocodeUrl);
        dest.writeByte((byte) (requireEndAddress ? 1 : 0));
        dest.writeByte((byte) (showDriverPhone ? 1 : 0));
        dest.writeInt(_tariff_default);
        dest.writeByte((byte) (_privacy ? 1 : 0));

        dest.writeByte((byte) (_local_autocomplete ? 1 : 0));
        dest.writeByte((byte) (_places_on_map ? 1 : 0));
        dest.writeByte((byte) (_show_address_dlg ? 1 : 0));
        dest.writeByte((byte) (_use_driver_rate ? 1 : 0));
        dest.writeByte((byte) (_show_tariffs_dlg ? 1 : 0));
        dest.writeInt(_pay_sys_id);
        writeString(dest, _json);
    }
}
