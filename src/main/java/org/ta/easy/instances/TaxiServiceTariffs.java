/*
 * Holds the tariffs and additional charges a taxi service offers, parsed from a server JSON object
 * whose raw text is kept for storage. The JSON constructor turns each object entry of the tarif
 * and add_tariffs arrays into a nested Tariff or Additional. The index getters return null instead
 * of throwing when the index is out of range. getContentValues stores the raw JSON and the Cursor
 * constructor parses it again; for Parcels, the outer object writes the raw JSON followed by both
 * typed lists, and each nested class uses its own fixed field order.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiServiceTariffs implements Parcelable
{
    public static final Parcelable.Creator<TaxiServiceTariffs> CREATOR = new Parcelable.Creator<TaxiServiceTariffs>()
    {
        @Override
        public TaxiServiceTariffs createFromParcel(Parcel source)
        {
            return new TaxiServiceTariffs(source);
        }

        @Override
        public TaxiServiceTariffs[] newArray(int size)
        {
            return new TaxiServiceTariffs[size];
        }
    };
    /**
     * Created here so that both the JSON constructor and the Parcel constructor fill these same
     * list instances in place.
     */
    private List<Tariff> _listTariff = new ArrayList<>();
    private List<Additional> _listAdd = new ArrayList<>();
    private String _json;

    public TaxiServiceTariffs()
    {

    }

    /**
     * Reads the raw JSON first, then both lists, in the order writeToParcel writes them. The lists
     * come from the Parcel and are not rebuilt from the JSON.
     */
    private TaxiServiceTariffs(Parcel in)
    {
        _json = readString(in);
        in.readTypedList(_listTariff, Tariff.CREATOR);
        in.readTypedList(_listAdd, Additional.CREATOR);
    }

    /**
     * Array entries that are not JSON objects are skipped, so list indexes count only the object
     * entries. For a tarif array of an object, the number 5 and another object, the second object
     * ends up at index 1.
     */
    public TaxiServiceTariffs(JSONObject json)
    {
        _json = json.toString();
        JSONArray jTariff = json.optJSONArray("tarif");
        JSONArray jAdds = json.optJSONArray("add_tariffs");

        if (jTariff != null && jTariff.length() > 0)
        {
            JSONObject tariff;
            for (int i = 0; i < jTariff.length(); i++)
            {
                tariff = jTariff.optJSONObject(i);
                if (tariff != null)
                {
                    _listTariff.add(new Tariff(tariff));
                }
            }
        }
        if (jAdds != null && jAdds.length() > 0)
        {
            JSONObject add;
            for (int i = 0; i < jAdds.length(); i++)
            {
                add = jAdds.optJSONObject(i);
                if (add != null)
                {
                    _listAdd.add(new Additional(add));
                }
            }
        }
    }

    public TaxiServiceTariffs(Cursor cursor) throws JSONException
    {
        // Parses the JSON text in column 0 of the cursor's current row. Malformed text throws
        // JSONException.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues()
    {
        ContentValues cv = new ContentValues();
        // Tagged tariff under val, and only the raw JSON is stored. Any changes made through the
        // Tariff setters are not part of it.
        cv.put("val", "tariff");
        cv.put("title", _json);
        return cv;
    }

    public List<Tariff> getTariffList()
    {
        return _listTariff;
    }

    public Tariff getTariff(int idx)
    {
        // A negative or out-of-range index gives null, so callers must check the result. With
        // three tariffs, getTariff(3) returns null.
        if (idx >= 0 && idx < _listTariff.size())
        {
            return _listTariff.get(idx);
        }
        return null;
    }

    public List<Additional> getAdditionalList()
    {
        return _listAdd;
    }

    public Additional getAdditional(int idx)
    {
        if (idx >= 0 && idx < _listAdd.size())
        {
            return _listAdd.get(idx);
        }
        return null;
    }


    private String readString(Parcel in)
    {
        // Reads an int byte count, then a byte array of that size, decoded as UTF-8.
        int len = in.readInt();
        byte[] data = new byte[len];
        in.readByteArray(data);
        return new String(data, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel dest, String s)
    {
        // null is written as length zero with an empty array, so it reads back as an empty string.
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
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The raw JSON comes first, then the tariffs, then the additionals, and the private
        // constructor reads them in this order.
        writeString(dest, _json);
        dest.writeTypedList(_listTariff);
        dest.writeTypedList(_listAdd);
    }

    //============================================ ADDITIONAL CLASS ======================================================================
    public static class Additional implements Parcelable
    {
        public static final Parcelable.Creator<Additional> CREATOR = new Parcelable.Creator<Additional>()
        {
            @Override
            public Additional createFromParcel(Parcel source)
            {
                return new Additional(source);
            }

            @Override
            public Additional[] newArray(int size)
            {
                return new Additional[size];
            }
        };
        private int _Id;
        private String _name;
        private double _value;
        private int _type;

        /**
         * A missing id or type becomes 0, a missing sum becomes 0.0, and a missing name becomes an
         * empty string.
         */
        Additional(JSONObject json)
        {
            _Id = json.optInt("id", 0);
            _name = json.optString("name");
            _value = json.optDouble("sum", 0);
            _type = json.optInt("type", 0);
        }

        public int getId()
        {
            return _Id;
        }

        public String getName()
        {
            return _name;
        }

        public double getValue()
        {
            return _value;
        }

        /**
         * Only type 1 marks the value as a percentage. Any other type, including the default 0,
         * returns false.
         */
        public boolean isPercents()
        {
            return _type == 1;
        }

        @Override
        public String toString()
        {
            return "Additional{" +
                "id=" + _Id +
                ", name='" + _name + '\'' +
                ", value='" + _value + '\'' +
                '}';
        }

        private String readString(Parcel in)
        {
            int len = in.readInt();
            byte[] data = new byte[len];
            in.readByteArray(data);
            return new String(data, Charset.forName("UTF-8"));
        }

        private void writeString(Parcel dest, String s)
        {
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
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Written as id, value, name, type, which differs from the order the fields are
            // declared in. Additional(Parcel) reads the same sequence, so the two must change
            // together.
            dest.writeInt(_Id);
            dest.writeDouble(_value);
            writeString(dest, _name);
            dest.writeInt(_type);
        }

        Additional(Parcel in)
        {
            this._Id = in.readInt();
            this._value = in.readDouble();
            this._name = readString(in);
            this._type = in.readInt();
        }
    }

    //============================================ TARIFF CLASS ======================================================================
    public static class Tariff implements Parcelable
    {
        public static final Creator<Tariff> CREATOR = new Creator<Tariff>()
        {
            @Override
            public Tariff createFromParcel(Parcel source)
            {
                return new Tariff(source);
            }

            @Override
            public Tariff[] newArray(int size)
            {
                return new Tariff[size];
            }
        };
        private int _id;
        private String _name;
        private String _carType;

        private String _order_type_in_app;

        /**
         * A missing order_type_in_app defaults to the string "0". A missing name or car_type
         * becomes an empty string, and a missing id becomes 0.
         */
        Tariff(JSONObject json)
        {
            _id = json.optInt("id", 0);
            _name = json.optString("name");
            _carType = json.optString("car_type");
            _order_type_in_app = json.optString("order_type_in_app", "0");
        }

        public int getId()
        {
            return _id;
        }

        /**
         * Changes only this in-memory object. The outer object's raw JSON keeps the parsed values,
         * so a copy stored through getContentValues and parsed again does not keep the change.
         */
        public void setId(int id)
        {
            this._id = id;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            this._name = name;
        }

        public String getCarType()
        {
            return _carType;
        }

        public String getOrder_type_in_app() {
            return _order_type_in_app;
        }


        @Override
        public String toString()
        {
            return "Tariff{" +
                "id=" + _id +
                ", name='" + _name + '\'' +
                ", carType='" + _carType + '\'' +
                '}';
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Written as id, name, car type, order type in app. Tariff(Parcel) reads the same sequence.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(_id);
            writeString(dest, _name);
            writeString(dest, _carType);
            writeString(dest, _order_type_in_app);
        }

        /**
         * Reads the id, then three framed strings, in the same order as writeToParcel. A string
         * written as null comes back as an empty string.
         */
        protected Tariff(Parcel in)
        {
            _id = in.readInt();
            _name = readString(in);
            _carType = readString(in);
            _order_type_in_app = readString(in);
        }

        private String readString(Parcel in)
        {
            // Uses the same framing as the outer class: an int byte count followed by a byte array
            // of that size, decoded as UTF-8.
            int len = in.readInt();
            byte[] data = new byte[len];
            in.readByteArray(data);
            return new String(data, Charset.forName("UTF-8"));
        }

        private void writeString(Parcel dest, String s)
        {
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
    }
}
