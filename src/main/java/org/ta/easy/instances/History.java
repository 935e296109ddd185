/*
 * Holds the record of one finished trip: date and time, total and waiting durations, the
 * addresses, distance, driver wait, price, car and driver details, the GPS track, tariff ids and
 * car type. The data can be passed between Android components as a Parcelable. The public
 * constructor fills every field at once. The private Parcel constructor rebuilds the same fields
 * from the stream that writeToParcel produces. Apart from setId, setDate and setTime, the fields
 * are only read through getters after construction.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class History implements Parcelable {
    /**
     * Parcel and Intent extras use this to rebuild a History. createFromParcel delegates to the
     * private Parcel constructor, so that constructor's reads must stay in step with
     * writeToParcel.
     */
    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };
    private long _id;
    private String _date;
    private String _time;
    /**
     * Boxed Longs may be null. They go through writeValue and readValue, which carry a type tag,
     * so a null survives a parcel round trip.
     */
    private Long _waitingTime;
    private Long _generalTime;
    private double _distance;
    private String _gosNumber;
    private String _color;
    private String _auto;
    private String _nameDriver;
    private String _imgAuto;
    private String _imgDriver;
    private List<AddressPush> _roads = new ArrayList<>();
    private long _driverWaite;
    private String _price;
    private List<LatLng> _track = new ArrayList<>();
    private List<Integer> _tariffs = new ArrayList<>();
    /**
     * Starts at -1 but is always overwritten, because both constructors assign it.
     */
    private int _car_type = -1;

    /**
     * The roads and track lists are kept as the caller's own objects, so later changes to them
     * show up here. Tariffs are copied into a new ArrayList, so that argument must be non-null or
     * the copy throws NullPointerException.
     */
    public History(long id, String date, String time, Long generalTime, Long waitingTime, List<AddressPush> roads, double distance,
                   long drivertWaite, String price, String gosNumber, String color, String auto, String nameDriver,
                   String imgAuto, String imgDriver, List<LatLng> track, List<Integer> tariffs, int car_type) {
        _id = id;
        _date = date;
        _time = time;
        _waitingTime = waitingTime;
        _generalTime = generalTime;
        _roads = roads;
        _distance = distance;
        _driverWaite = drivertWaite;
        _price = price;
        _gosNumber = gosNumber;
        _color = color;
        _auto = auto;
        _nameDriver = nameDriver;
        _imgAuto = imgAuto;
        _imgDriver = imgDriver;
        _track = track;
        _tariffs = new ArrayList<>(tariffs);
        _car_type = car_type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A new field must go in at
     * the same position on both sides, or every later read picks up the wrong bytes.
     */
    private History(Parcel in) {
        _id = in.readLong();
        _date = in.readString();
        _time = in.readString();
        _generalTime = (Long) in.readValue(Long.class.getClassLoader());
        _waitingTime = (Long) in.readValue(Long.class.getClassLoader());
        // readTypedList fills an existing list, so a fresh empty one is created first. The same
        // applies to the track and tariff lists below.
        _roads = new ArrayList<>();
        in.readTypedList(_roads, AddressPush.CREATOR);
        _distance = in.readDouble();
        _driverWaite = in.readLong();
        _price = in.readString();
        _gosNumber = in.readString();
        _color = in.readString();
        _auto = in.readString();
        _nameDriver = in.readString();
        _imgAuto = in.readString();
        _imgDriver = in.readString();
        _track = new ArrayList<>();
        in.readTypedList(_track, LatLng.CREATOR);
        _tariffs = new ArrayList<>();
        in.readList(_tariffs, Integer.class.getClassLoader());
        _car_type = in.readInt();
    }

    public long getId() {
        return _id;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String _date) {
        this._date = _date;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String _time) {
        this._time = _time;
    }

    /**
     * This returns a primitive long, so _generalTime must be non-null when it is called.
     * getWaitingTime instead passes the boxed value through, null included.
     */
    public long getGeneralTime() {
        return _generalTime;
    }

    public Long getWaitingTime() {
        return _waitingTime;
    }

    public List<AddressPush> getRoads() {
        return _roads;
    }

    /**
     * The index goes straight to List.get, so a value outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public AddressPush getRoads(int index) {
        return _roads.get(index);
    }

    public double getDistance() {
        return _distance;
    }

    public long getDriverWaite() {
        return _driverWaite;
    }

    public String getPrice() {
        return _price;
    }

    public String getGosNumber() {
        return _gosNumber;
    }

    public String getColor() {
        return _color;
    }

    public String getAuto() {
        return _auto;
    }

    public String getImgAuto() {
        return _imgAuto;
    }

    public String getImgDriver() {
        return _imgDriver;
    }

    public List<LatLng> getTrack() {
        return _track;
    }

    public int getCarType() {
        return _car_type;
    }


    public List<Integer> getTariffs() {
        return _tariffs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "History{" +
                "id=" + _id +
                ", date='" + _date + '\'' +
                ", time='" + _time + '\'' +
                ", generalTime=" + _generalTime +
                ", waitingTime=" + _waitingTime +
                ", routes=" + _roads +
                ", distance=" + _distance +
                ", driverWaite=" + _driverWaite +
                ", price='" + _price + '\'' +
                ", gosNumber='" + _gosNumber + '\'' +
                ", color='" + _color + '\'' +
                ", auto='" + _auto + '\'' +
                ", name='" + _nameDriver + '\'' +
                ", imgCar='" + _imgAuto + '\'' +
                ", imgDriver='" + _imgDriver + '\'' +
                ", track=" + _track +
                '}';
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * The order must mirror the Parcel constructor. writeList stores each tariff Integer with a
     * type tag, and readList reads it back using the Integer class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_date);
        dest.writeString(_time);
        dest.writeValue(_generalTime);
        dest.writeValue(_waitingTime);
        dest.writeTypedList(_roads);
        dest.writeDouble(_distance);
        dest.writeLong(_driverWaite);
        dest.writeString(_price);
        dest.writeString(_gosNumber);
        dest.writeString(_color);
        dest.writeString(_auto);
        dest.writeString(_nameDriver);
        dest.writeString(_imgAuto);
        dest.writeString(_imgDriver);
        dest.writeTypedList(_track);
        dest.writeList(_tariffs);
        dest.writeInt(_car_type);
    }
}
