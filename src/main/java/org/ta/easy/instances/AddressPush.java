/*
 * Holds one address, made of text parts, coordinates, a distance and a data type, and can be
 * passed between Android components as a Parcelable. Getters turn null text into empty strings,
 * and the is...Exist checks build on them. placeConstructor uses those checks to produce either a
 * title line or a subtitle line for display. The Parcel constructor and writeToParcel must list
 * fields in the same order, and strings go through the private length-prefixed UTF-8 helpers. A
 * copy constructor lets subclasses reuse another instance's data.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Адрес
 */
public class AddressPush implements Parcelable {
    /**
     * @_PlaceId - уникальный Id места google
     * @_OneStr - одна строка адреса
     * @_City - город
     * @_Street - название улицы
     * @_House - номер дома
     * @_Entrance - подъезд
     * @_PostalCode -индекс
     * @_Latitude - широта
     * @_Longitude - долгота
     * @_Point Точка на карте
     * @_Rating точность
     */
    private String
            _PlaceId,
            _OneStr,
            _Country,
            _City,
            _Street,
            _House = "",
            _Entrance,
            _Housing,
            _Room,
            _Point,
            _PostalCode;
    private int _DistanceToPoint;
    private double
            _Latitude,
            _Longitude,
            _Rating;
    /**
     * Selects how BuildAddressQuery forms the street and city text: 1, 2, 3 or 4, with 0 or a
     * negative value treated as 2.
     */
    private int dataType;

    /**
     * All text fields start null except _House, which starts as an empty string; coordinates,
     * distance and data type start at 0.
     */
    public AddressPush() {

    }

    public AddressPush(String _OneStr) {
        this._OneStr = _OneStr;
    }

    /**
     * Конструктор для адреса
     * @param _City Город
     * @param _Street Улица
     * @param _Latitude широта
     * @param _Longitude долгота
     */
    public AddressPush(String _City, String _Street, double _Latitude, double _Longitude) {
        this._City = _City;
        this._Street = _Street;
        this._Latitude = _Latitude;
        this._Longitude = _Longitude;
    }

    /**
     * Конструктор для адреса
     * @param _City Город
     * @param _Street Улица
     * @param _House Дом
     * @param _Entrance Подъезд
     * @param _Latitude широта
     * @param _Longitude долгота
     */
    public AddressPush(String _City, String _Street, String _House, String _Entrance, double _Latitude, double _Longitude) {
        // Delegates city, street and coordinates to the four-argument constructor, then adds house
        // and entrance.
        this(_City, _Street,_Latitude, _Longitude);
        this._House = _House;
        this._Entrance = _Entrance;
    }

    public String getPlaceId() {
        return _PlaceId;
    }
    public void setPlaceId(String value) {
        this._PlaceId = value;
    }
    /**
     * Общий адрес
     * @return одна строка адреса
     */
    public String getOneStr() {
        return _OneStr;
    }
    public void setOneStr(String _OneStr) {
        this._OneStr = _OneStr;
    }
    /**
     * Получить название города
     * @return Название
     */
    public String getCity() {
        // Null and empty both come back as "", so callers can use string methods on the result
        // without a null check; the other text getters follow the same rule.
        if(_City!= null && !_City.isEmpty())
            return _City;
        else
            return "";
    }
    public void setCity(String _City) {
        this._City = _City;
    }

    public boolean isCityExist(){
        // True only for a non-empty city, since getCity never returns null.
        return getCity() != null && !getCity().isEmpty();
    }

    public boolean checkCityNoEquals(String city){
        // The comparison ignores case. With no city stored, this compares "" to the argument, so
        // it is true for any argument other than "".
        return !getCity().equalsIgnoreCase(city);
    }

    /**
     * Получить название улицы
     * @return Название
     */
    public String getStreet() {
        if(_Street != null  && !_Street.isEmpty()) {
            return _Street;
        }else return "";
    }
    public void setStreet(String _Street) {
        this._Street = _Street;
    }

    public boolean isStreetExist(){
        // Besides empty, the literal text "null" counts as no street, as it does for the house
        // below.
        return getStreet() != null && !getStreet().equals("null")&& !getStreet().isEmpty();
    }

    /**
     * Получить номер дома
     * @return Номер
     */
    public String getHouse() {
        if(_House != null && !_House.isEmpty()) {
            return _House;
        }else return "";
    }
    public void setHouse(String _House) {
        this._House = _House;
    }

    public boolean isHouseExist(){
        return getHouse() != null && !getHouse().equals("null") && !getHouse().isEmpty();
    }

    /**
     * Установить почтовый индекс
     */
    @SuppressWarnings("unused")
    public void setPostalCode(String _PostalCode) {
        this._PostalCode = _PostalCode;
    }
    /**
     * Подъезд
     */
    public void setEntrance(String value) {
        this._Entrance = value;
    }

    public String getEntrance() {
        if(_Entrance != null&& !_Entrance.isEmpty()) {
            return _Entrance;
        }else return "";
    }

    public void setHousing(String value ){
        this._Housing = value;
    }

    public String getHousing(){
        if(_Housing != null&& !_Housing.isEmpty()) {
            return _Housing;
        }else return "";
    }


    public void setRoom(String value){
        this._Room = value;
    }
    public String getRoom(){
        if(_Room != null&& !_Room.isEmpty()) {
            return _Room;
        }else return "";
    }

    public String getPoint(){
        if(_Point != null&& !_Point.isEmpty()) {
            return _Point;
        }else return "";
    }


    public void setPoint(String _Point){
        this._Point = _Point;
    }

    public boolean isPointExist(){
        // The trim check makes a point made only of spaces count as absent, so placeConstructor
        // then falls back to the street.
        return getPoint() != null && !getPoint().isEmpty() && !getPoint().trim().isEmpty();
    }
    private double roundResult(double toRound){
        // Rounds to five decimal places: 50.4501234 becomes 5045012.34, rint gives 5045012, and
        // dividing back gives 50.45012. rint rounds halves to the even neighbour.
        return Math.rint(100000.0 * toRound) / 100000.0;
    }
    public double getLatitudeRound() {
        return roundResult(_Latitude);
    }
    /**
     * Получить широту
     * @return Широта
     */
    public double getLatitude() {
        return _Latitude;
    }
    /**
     * Установит широту
     */
    public void setLatitude(double _Latitude) {
        this._Latitude = _Latitude;
    }

    /**
     * Округление долготы
     * @return округленную долготу
     */
    public double getLongitudeRound() {
        return roundResult(_Longitude);
    }
    /**
     * Долгота
     * @return долгота
     */
    public double getLongitude() {
        return _Longitude;
    }

    public LatLng getLatitudeLongitude(){
        return new LatLng(_Latitude, _Longitude);
    }
    /**
     * Установит долготу
     */
    public void setLongitude(double _Longitude) {
        this._Longitude = _Longitude;
    }


    public String getCountry() {
        if(_Country != null && !_Country.isEmpty()) {
            return _Country;
        }else return "";
    }

    public void setCountry(String _Country){
        this._Country = _Country;
    }

    public int getDistanceToPoint(){
        return _DistanceToPoint;
    }
    public void setDistanceToPoint(int value){
        _DistanceToPoint = value;
    }


    @Override
    public String toString(){
        return "AddressPush{" +
                "oneStr='" + _OneStr + '\'' +
                ", country='" + _Country + '\'' +
                ", city='" + _City + '\'' +
                ", street='" + _Street + '\'' +
                ", house='" + _House + '\'' +
                ", entrance='" + _Entrance + '\'' +
                ", point='" + _Point + '\'' +
                ", latitude=" + _Latitude +
                ", longitude=" + _Longitude +
                ", rating=" + _Rating +
                ", data_type=" + dataType +
                '}';
    }

    /**
     * Reverse-geocodes with the platform Geocoder and returns the first match. It returns null
     * when there is no match or the lookup throws IOException. The instance's own fields are
     * neither read nor changed.
     */
    public Address getAddressByLatLang(LatLng latLng, Context context){
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if(addresses == null || addresses.isEmpty()) return null;
            else return addresses.get(0);//Get first one

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public enum Place{
        POINT,
        ADDRESS,
    }

    /**
     * Builds a title (index 0) and a subtitle (index 1). With a point, the point is the title and
     * 'street, house' is the subtitle, plus the city when it differs from the service's city.
     * Without a point, 'street, house' is the title and the city is the subtitle. Example: no
     * point, street 'Main', house '5' and a city set gives 'Main, 5' and that city. An empty title
     * or a missing subtitle falls back to the rounded 'lat: ... lon: ...' text.
     */
    public String placeConstructor(Place type) {
        String[] main = new String[2];
        if (isPointExist()) {
            main[0] = getPoint();
            if (isHouseExist())
                main[1] = String.format("%s, %s", getStreet(), getHouse());
            else
                main[1] = getStreet();

            // TaxiService.getInstance() supplies the current service city; the comparison ignores
            // case.
            if (isCityExist() && checkCityNoEquals(TaxiService.getInstance().getCity()))
                main[1] = String.format("%s, %s", main[1], getCity());
        } else {
            if (isHouseExist())
                main[0] = String.format("%s, %s", getStreet(), getHouse());
            else
                main[0] = getStreet();

            if (isCityExist())
                main[1] = getCity();
            // With no house, street or city, the subtitle becomes the rounded coordinates, since
            // there is nothing else to show.
            if (!isHouseExist() && !isStreetExist() && !isCityExist()) {
                main[1] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
            }

        } if(main[0].equals("")) main[1] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
        // Covers the case where a street exists but no city does, which leaves the subtitle null
        // in the branch above.
        if(main[1] == null) main[1] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());

        return main[type.ordinal()];
    }

    //Parcel

    protected AddressPush(AddressPush value){
        // Copies every field, including data type and distance, so a BuildAddressQuery made from
        // an address sees the same values.
        this._PlaceId = value._PlaceId;
        this._OneStr = value._OneStr;
        this._Country = value._Country;
        this._City = value._City;
        this._Street = value._Street;
        this._House = value._House;
        this._Entrance = value._Entrance;
        this._Housing = value._Housing;
        this._Room = value._Room;
        this._Point = value._Point;
        this._PostalCode = value._PostalCode;
        this._Latitude = value._Latitude;
        this._Longitude = value._Longitude;
        this._Rating = value._Rating;
        this._DistanceToPoint = value._DistanceToPoint;
        this.dataType = value.dataType;
    }

    private AddressPush(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so adding a field means
        // adding it at the same position in both places.
        _PlaceId = readString(in);
        _OneStr = readString(in);
        _Country = readString(in);
        _City = readString(in);
        _Street = readString(in);
        _House = readString(in);
        _Entrance = readString(in);
        _Housing = readString(in);
        _Room = readString(in);
        _Point = readString(in);
        _PostalCode = readString(in);
        _Latitude = in.readDouble();
        _Longitude = in.readDouble();
        _Rating = in.readDouble();
        _DistanceToPoint = in.readInt();
        dataType = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _PlaceId);
        writeString(dest, _OneStr);
        writeString(dest, _Country);
        writeString(dest, _City);
        writeString(dest, _Street);
        writeString(dest, _House);
        writeString(dest, _Entrance);
        writeString(dest, _Housing);
        writeString(dest, _Room);
        writeString(dest, _Point);
        writeString(dest, _PostalCode);
        dest.writeDouble(_Latitude);
        dest.writeDouble(_Longitude);
        dest.writeDouble(_Rating);
        dest.writeInt(_DistanceToPoint);
        dest.writeInt(dataType);
    }

    private void writeString(Parcel dest, String value){
        if(value != null) {
            // Strings are stored as an int byte count followed by the UTF-8 bytes, so readString
            // can size its array before reading. Example: "café" is 4 characters but 5 bytes, so 5
            // is written.
            byte[] b = value.getBytes(Charset.forName("UTF-8"));
            dest.writeInt(b.length);
            dest.writeByteArray(b);
        }else {
            // Null is written as length 0, so after a round trip it comes back as an empty string
            // rather than null.
            dest.writeInt(0);
            dest.writeByteArray(new byte[]{});
        }
    }

    private String readString(Parcel in){
        // The byte count read first sets the size of the array that readByteArray fills.
        int length = in.readInt();
        byte[] b = new byte[length];
        in.readByteArray(b);
        return new String(b, Charset.forName("UTF-8"));
    }

    public static final Parcelable.Creator<AddressPush>
            CREATOR = new Parcelable.Creator<AddressPush>() {

        @Override
        public AddressPush createFromParcel(Parcel source) {
            // Rebuilds an address through the private Parcel constructor.
            return new AddressPush(source);
        }

        @Override
        public AddressPush[] newArray(int size) {
            return new AddressPush[size];
        }
    };

    public void setDataType(int dataType){
        this.dataType = dataType;
    }

    public int getDataType(){
        return this.dataType;
    }
}
