/*
 * Holds the state of one ride order: the addresses, a temporary address, payment type, tariffs,
 * cost, route points, driver, pre-order time and the actual price, distance and waiting time. One
 * shared instance, reached through getInstance, serves as the current order. updateOrderInstance
 * overwrites that instance from another Order, for example one rebuilt from a Parcel. cleanAll
 * resets it before a new order. Parcelling writes enums as ordinals and writes fields in a fixed
 * order that the Parcel constructor reads back in the same order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Order implements Parcelable {
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    /**
     * Created when the class loads and never replaced. getInstance returns it, updateOrderInstance
     * overwrites its fields in place, and cleanAll resets it.
     */
    private static Order ourInstance = new Order();
    private int _idOrder;
    private int _idCar;
    private OrderStatus _status;
    /**
     * The lists start non-null so that cleanAll's clear calls work on the default instance.
     */
    private List<AddressPush> _road = new ArrayList<>();
    private AddressPush _tempAddress;
    private PaymentType _paymentType = PaymentType.CASH;
    private String _date;
    private String _distance;
    private String _tariff_car;
    private List<Integer> _add_tariff = new ArrayList<>();
    private double _cost;
    private ArrayList<LatLng> _route = new ArrayList<>();
    private Driver _driverModel;
    private int _timeOnPost;
    private String _time;
    private long _generalTime;
    private double _priceFact;
    private double _distanceFact;
    private long _timeWaitFact;
    private String _comment = "";
    private String _paymentNonce = "";
    private boolean _useBonus;
    /**
     * Starts with a default value so that cleanAll can call atNow without a null check.
     */
    private PreOrderTime _preOrderTime = new PreOrderTime();

    public Order() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. Enums are rebuilt with
     * values()[ordinal], so both sides rely on the same enum declaration order. A -1 maps to
     * UNKNOWN or CASH.
     */
    protected Order(Parcel in) {
        _idOrder = in.readInt();
        _idCar = in.readInt();
        int tmpStatus = in.readInt();
        _status = tmpStatus == -1 ? OrderStatus.UNKNOWN : OrderStatus.values()[tmpStatus];
        int tmpPaymentType = in.readInt();
        _paymentType = tmpPaymentType == -1 ? PaymentType.CASH : PaymentType.values()[tmpPaymentType];
        // createTypedArrayList returns a new list rather than filling the field's initial one.
        _road = in.createTypedArrayList(AddressPush.CREATOR);
        _tempAddress = in.readParcelable(AddressPush.class.getClassLoader());
        _preOrderTime = in.readParcelable(PreOrderTime.class.getClassLoader());
        _route = in.createTypedArrayList(LatLng.CREATOR);
        _driverModel = in.readParcelable(Driver.class.getClassLoader());
        _tariff_car = in.readString();
        _add_tariff = new ArrayList<>();
        in.readList(_add_tariff, Integer.class.getClassLoader());
        _date = in.readString();
        _distance = in.readString();
        _comment = in.readString();
        _paymentNonce = in.readString();
        _time = in.readString();
        _generalTime = in.readLong();
        _timeOnPost = in.readInt();
        _cost = in.readDouble();
        _priceFact = in.readDouble();
        _distanceFact = in.readDouble();
        _timeWaitFact = in.readLong();
        _useBonus = in.readByte() != 0;
    }

    public static Order getInstance() {
        return ourInstance;
    }

    /**
     * Copies every field except _paymentNonce into the shared instance. Lists and nested objects
     * are assigned by reference, so afterwards the shared instance and the argument share the same
     * road, route, tariff, driver and pre-order objects. Because the comment is read through
     * getComment, it arrives trimmed, with null turned into "".
     */
    public static void updateOrderInstance(Order order) {
        ourInstance._status = order.getStatus();
        ourInstance._paymentType = order.getPaymentType();
        ourInstance._road = order.getRoad();
        ourInstance._tempAddress = order.getTemp();
        ourInstance._preOrderTime = order.getPreOrderTime();
        ourInstance._route = order._route;
        ourInstance._driverModel = order.getDriverModel();
        ourInstance._tariff_car = order.getTariffCar();
        ourInstance._add_tariff = order.getTariffAdditional();
        ourInstance._date = order.getDate();
        ourInstance._distance = order.getDistance();
        ourInstance._comment = order.getComment();
        ourInstance._time = order.getTime();
        ourInstance._generalTime = order.getGeneralTime();
        ourInstance._idOrder = order.getIdOrder();
        ourInstance._idCar = order._idCar;
        ourInstance._timeOnPost = order.getTimeOnPost();
        ourInstance._cost = order.getCost();
        ourInstance._priceFact = order.getPriceFact();
        ourInstance._distanceFact = order.getDistanceFact();
        ourInstance._timeWaitFact = order.getTimeWaitFact();
        ourInstance._useBonus = order.isUseBonus();
    }

    public List<AddressPush> getRoad() {
        return _road;
    }

    /**
     * A missing index returns a fresh empty AddressPush that is not stored in the list.
     */
    public AddressPush getRoad(int id) {
        return isRoadExist(id) ? _road.get(id) : new AddressPush();
    }

    public boolean isRoadEmpty() {
        return (_road == null || _road.isEmpty());
    }

    /**
     * Checks that index is at most size - 1. With three addresses, index 2 gives true and index 3
     * gives false.
     */
    public boolean isRoadExist(int index) {
        return _road != null && !_road.isEmpty() && _road.size() - 1 >= index;
    }

    public void setRoad(List<AddressPush> road) {
        _road = road;
    }

    /**
     * An index at or past the end appends rather than placing the item at that index. With two
     * addresses, setItem(5, x) puts x at position 2.
     */
    public void setItem(int index, AddressPush item) {
        if (_road.size() <= index)
            _road.add(item);
        else _road.set(index, item);
    }

    public AddressPush getTemp() {
        return _tempAddress;
    }

    public void setTemp(AddressPush item) {
        _tempAddress = item;
    }

    /**
     * Returns the comment trimmed, or "" when it is null or empty.
     */
    public String getComment() {
        return _comment != null && !_comment.isEmpty() ? _comment.trim() : "";
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public int getIdOrder() { return _idOrder; }

    public void setIdOrder(int idOrder) { this._idOrder = idOrder; }

    public int getIdCar() {
        return _idCar;
    }

    public void setIdCar(int idCar) {
        _idCar = idCar;
    }

    public OrderStatus getStatus() {
        return _status;
    }

    public void setStatus(OrderStatus status) {
        _status = status;
    }

    public String getTariffCar() {
        return _tariff_car;
    }

    public void setTariffCar(String tariffCar) {
        _tariff_car = tariffCar;
    }

    public List<Integer> getTariffAdditional() {
        return _add_tariff;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not affect the order. A null
     * argument throws NullPointerException.
     */
    public void setTariffAdditional(List<Integer> tariff_additional) {
        _add_tariff = new ArrayList<>(tariff_additional);
    }

    public String getDistance() {
        return _distance;
    }

    public void setDistance(String _distance) {
        this._distance = _distance;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String _time) {
        this._time = _time;
    }

    public double getCost() {
        return _cost;
    }

    public void setCost(double _cost) {
        this._cost = _cost;
    }

    public void setRoute(ArrayList<LatLng> route) {
        _route = route;
    }

    public int getTimeOnPost() {
        return _timeOnPost;
    }

    public void setTimeOnPost(int timeOnPost) {
        _timeOnPost = timeOnPost;
    }

    public PaymentType getPaymentType() {
        return _paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        _paymentType = paymentType;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public Driver getDriverModel() {
        return _driverModel;
    }

    public void setDriverModel(Driver model) {
        _driverModel = model;
    }

    public boolean isUseBonus() {
        return _useBonus;
    }

    public void setUseBonus(boolean _bonus) {
        this._useBonus = _bonus;
    }

    public long getGeneralTime() {
        return _generalTime;
    }

    public void setGeneralTime(long _generalTime) {
        this._generalTime = _generalTime;
    }

    public double getPriceFact() {
        return _priceFact;
    }

    public void setPriceFact(double _priceFact) {
        this._priceFact = _priceFact;
    }

    public double getDistanceFact() {
        return _distanceFact;
    }

    public void setDistanceFact(double _distanceFact) {
        this._distanceFact = _distanceFact;
    }

    public long getTimeWaitFact() {
        return _timeWaitFact;
    }

    public void setTimeWaitFact(long _timeWaitFact) {
        this._timeWaitFact = _timeWaitFact;
    }

    public PreOrderTime getPreOrderTime() {
        return _preOrderTime;
    }

    public void setPreOrderTime(PreOrderTime preOrderTime) {
        _preOrderTime = preOrderTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ORDER: \n" + "id_order= " + _idOrder +
                ", \nidCar= " + _idCar +
                ", \nstatus= " + _status +
                ", \nroad= " + _road +
                ", \ntempAddress= " + _tempAddress +
                ", \npaymentType= " + _paymentType +
                ", \ntariff_car= " + _tariff_car +
                ", \ndate= " + _date +
                ", \ndistance= " + _distance +
                ", \ncost= " + _cost +
                ", \nroute= " + _route +
                ", \ndriverModel= " + _driverModel +
                ", \ntimeOnPost= " + _timeOnPost +
                ", \ntime= " + _time +
                ", \npreOrderTime= " + _preOrderTime +
                ", \nadd_tariff= " + _add_tariff +
                ", \ngeneralTime= " + _generalTime +
                ", \npriceFact= " + _priceFact +
                ", \ndistanceFact= " + _distanceFact +
                ", \ntimeWaitFact= " + _timeWaitFact +
                ", \ncomment= " + _comment +
                ", \nuseBonus= " + _useBonus;
    }

    /**
     * Lists are cleared in place, so any list shared through updateOrderInstance, setRoad or
     * setRoute is emptied as well. Payment type is set to null and then to CASH. After this call
     * getIdCar returns -1. The driver, timeOnPost, generalTime, the actual price, distance and
     * waiting time, and _paymentNonce are not reset and carry over.
     */
    public void cleanAll() {
        _idOrder = 0;
        _idCar = -1;
        _status = null;
        _road.clear();
        _tempAddress = null;
        _paymentType = null;
        _comment = "";
        _date = null;
        _distance = "";
        _time = null;
        _cost = 0;
        _route.clear();
        _tariff_car = null;
        _add_tariff.clear();
        _useBonus = false;
        setPaymentType(PaymentType.CASH);
        getPreOrderTime().atNow();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_idOrder);
        dest.writeInt(_idCar);
        // A null status is written as UNKNOWN and a null payment type as CASH, so only
        // non-negative ordinals reach the Parcel constructor from this writer.
        dest.writeInt((_status != null ? _status : OrderStatus.UNKNOWN).ordinal());
        dest.writeInt((_paymentType != null ? _paymentType : PaymentType.CASH).ordinal());
        dest.writeTypedList(_road);
        dest.writeParcelable(_tempAddress, flags);
        dest.writeParcelable(_preOrderTime, flags);
        dest.writeTypedList(_route);
        dest.writeParcelable(_driverModel, flags);
        dest.writeString(_tariff_car);
        dest.writeList(_add_tariff);
        dest.writeString(_date);
        dest.writeString(_distance);
        dest.writeString(_comment);
        dest.writeString(_paymentNonce);
        dest.writeString(_time);
        dest.writeLong(_generalTime);
        dest.writeInt(_timeOnPost);
        dest.writeDouble(_cost);
        dest.writeDouble(_priceFact);
        dest.writeDouble(_distanceFact);
        dest.writeLong(_timeWaitFact);
        // The boolean goes out as a single byte, and the Parcel constructor reads any nonzero
        // value as true.
        dest.writeByte((byte) (_useBonus ? 1 : 0));
    }
}
