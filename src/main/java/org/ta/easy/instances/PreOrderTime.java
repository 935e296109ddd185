/*
 * Holds either a scheduled pickup date and time or a flag meaning "order now", and carries it
 * between Android components as a Parcelable. setPreOrderTime fills every field and raises the
 * flag, while atNow zeroes them and drops it. getInMilliseconds turns the stored fields into an
 * epoch instant through a default-time-zone Calendar, and toString formats that instant. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PreOrderTime implements Parcelable
{
    /**
     * False means an immediate order. Only setPreOrderTime sets it to true; the single-field
     * setters leave it unchanged.
     */
    private boolean _IsPreOrder = false;

    private int _Hour;
    private int _Minute;

    private int _Day;
    /**
     * Stored 1-based (1 for the first month); getInMilliseconds subtracts 1 because Calendar
     * months start at 0.
     */
    private int _Month;
    private int _Year;

    private PreOrderTime(Parcel in)
    {
        // The flag travels as an int, where 1 means true and any other value means false.
        _IsPreOrder = in.readInt() == 1;
        _Hour = in.readInt();
        _Minute = in.readInt();
        _Day = in.readInt();
        _Month = in.readInt();
        _Year = in.readInt();
    }
    public PreOrderTime(){}

    public static final Creator<PreOrderTime> CREATOR = new Creator<PreOrderTime>() {
        @Override
        public PreOrderTime createFromParcel(Parcel in) {
            return new PreOrderTime(in);
        }

        @Override
        public PreOrderTime[] newArray(int size) {
            return new PreOrderTime[size];
        }
    };

    public void setPreOrderTime(int hour, int minute, int day, int month, int year)
    {
        _IsPreOrder = true;
        _Hour = hour;
        _Minute = minute;
        _Day = day;
        _Month = month;
        _Year = year;
    }

    public boolean isPreOrder()
    {
        return _IsPreOrder;
    }

    public void setHour(int hour)
    {
        _Hour = hour;
    }

    public void setMinute(int minute)
    {
        _Minute = minute;
    }

    public int getDay()
    {
        return _Day;
    }

    public void setDay(int day)
    {
        _Day = day;
    }

    public int getMonth()
    {
        return _Month;
    }

    public void setMonth(int month)
    {
        _Month = month;
    }

    public int getYear()
    {
        return _Year;
    }

    public void setYear(int year)
    {
        _Year = year;
    }

    public long getInMilliseconds()
    {
        // Calendar.getInstance starts from the current moment, and set() below replaces only year
        // through minute, so seconds and milliseconds are those of the call time.
        Calendar CurCalendar = Calendar.getInstance();

        CurCalendar.set(_Year, _Month - 1, _Day, _Hour, _Minute);

        return CurCalendar.getTime().getTime();
    }

    /**
     * Resets to "now" and returns this so the call can be chained.
     */
    public PreOrderTime atNow()
    {
        _IsPreOrder = false;

        _Hour = 0;
        _Minute = 0;

        _Day = 0;
        _Month = 0;
        _Year = 0;

        return this;
    }

    @Override
    public String toString() {

        // The seconds shown come from the moment getInMilliseconds runs, not from any stored
        // field.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return formatter.format(getInMilliseconds());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same order as the private Parcel constructor, or fields are read into the
        // wrong slots.
        dest.writeInt(_IsPreOrder?1:0);
        dest.writeInt(_Hour);
        dest.writeInt(_Minute);
        dest.writeInt(_Day);
        dest.writeInt(_Month);
        dest.writeInt(_Year);
    }

}
