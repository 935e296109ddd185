/*
 * Extends CarPosition with the driver's photo, name, phone, call sign, rating, lock flag and last
 * job time, built from one of two JSON shapes or from a Parcel. The two JSON constructors read the
 * name and photo from different keys. The one taking carId also overwrites the car id and car
 * image after Car has read them. Parcel data follows CarPosition's fields in writeToParcel order,
 * and the Parcel constructor must read it in the same order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.ta.easy.utils.UIUtil;

@SuppressWarnings("unused")
public class Driver extends CarPosition implements Parcelable {
	public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
		public Driver createFromParcel(Parcel in) {
			return new Driver(in);
		}

		public Driver[] newArray(int size) {
			return new Driver[size];
		}
	};
	private String _imageDriver = "";
	private String _driverName = "";
	private String _phone = "";
	private String _call_sign = "";
	private double _rate = 0;
	private boolean _blocked = false;
	private long _lastJobDate;

	public Driver() {
		super();
	}

	/**
	 * super(entry) runs first and sets the id and car image from the entry's id and car_image_url.
	 * The update call then replaces them with carId and img_car, so it must stay after super.
	 */
	public Driver(int carId, final JSONObject entry) {
		super(entry);

		_phone = entry.optString("phone", "");
		_imageDriver = entry.optString("img_driver", "");
		_driverName = entry.optString("name", "");
		_call_sign = entry.optString("call", "");
		_rate = entry.optDouble("car_rate", 0);
		_blocked = entry.optBoolean("car_lock", false);
		_lastJobDate = entry.optLong("job_timestamp", 0);

		super.update(carId, entry.optString("img_car", ""));
	}

	public Driver(JSONObject entry) {
		super(entry);

		_phone = entry.optString("phone", "");
		_imageDriver = entry.optString("driver_image_url", "");
		_driverName = entry.optString("fio", "");
		_call_sign = entry.optString("call", "");
		_rate = entry.optDouble("car_rate", 0);
		_blocked = entry.optBoolean("car_lock", false);
		_lastJobDate = entry.optLong("job_timestamp", 0);
	}

	private Driver(Parcel in) {
		super(in);
		_imageDriver = readString(in);
		_driverName = readString(in);
		_phone = readString(in);
		_call_sign = readString(in);
		_rate = in.readDouble();
		_blocked = in.readByte() != 0;
		_lastJobDate = in.readLong();
	}

	public double getRate() {
		return _rate;
	}

	public boolean isBlocked() {
		return _blocked;
	}

	/**
	 * A timestamp of zero or less, which is the default when job_timestamp is missing, yields an
	 * empty string instead of a formatted date.
	 */
	public String getLastTripTime() {
		return _lastJobDate <= 0 ? "" : UIUtil.getFormattedTimeZoneDate(_lastJobDate);
	}

	public String getDriverName() {
		return _driverName;
	}

	public boolean isPhoneEmpty() {
		return (_phone == null || _phone.isEmpty());
	}

	public String getPhone() {
		return _phone;
	}

	public boolean isCallsignEmpty() {
		return (_call_sign == null || _call_sign.isEmpty());
	}

	public String getCallsign() {
		return _call_sign;
	}

	public String getImageDriver() {
		return _imageDriver;
	}

	@Override
	public String toString() {
		return "Driver{" +
				"call='" + _call_sign + '\'' +
				", phone='" + _phone + '\'' +
				'}';
	}

	/**
	 * Two drivers are equal when their phones match; car and position fields are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Driver driver = (Driver) o;

		return _phone.equals(driver._phone);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		writeString(dest, _imageDriver);
		writeString(dest, _driverName);
		writeString(dest, _phone);
		writeString(dest, _call_sign);
		dest.writeDouble(_rate);
		dest.writeByte((byte) (_blocked ? 1 : 0));
		dest.writeLong(_lastJobDate);
	}

	/**
	 * The stored length sizes the buffer to match what readByteArray expects. A null written by
	 * writeString comes back as an empty string.
	 */
	private String readString(Parcel src) {
		final int length = src.readInt();
		final byte[] buf = new byte[length];
		src.readByteArray(buf);
		return new String(buf, Charset.forName("UTF-8"));
	}

	private void writeString(Parcel out, String string) {
		if (string != null) {
			byte[] arr = string.getBytes(Charset.forName("UTF-8"));
			out.writeInt(arr.length);
			out.writeByteArray(arr);
		} else {
			out.writeInt(0);
			out.writeByteArray(new byte[0]);
		}
	}
}
